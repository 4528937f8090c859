/*
 * Drives the settings screens end to end under Robolectric, against a local ModelStubServer. Each
 * test writes fresh data files through TestApp and starts the app, then acts on Compose nodes
 * found by their Russian labels. It checks the screen, AppStore.state and, in some tests, the HTTP
 * requests the stub recorded. Waits go through waitModels or TestApp.waitUntil because model
 * loading and generation complete asynchronously. After each test the app process is ended and the
 * stub stopped, so no state or server carries over to the next test.
 */
package ru.rennerio.app

import android.provider.Settings
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.sp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.rennerio.stub.ModelStubServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    /**
     * An empty rule sets no content of its own: the activity is started by TestApp.launch, and the
     * rule only finds and drives its nodes.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Each test instance starts its own stub on a free loopback port. Because the key is "k", a
     * provider that sends another key or no key gets a 401.
     */
    private val stub = ModelStubServer(key = "k").also { it.start() }

    @After fun stopStub() { TestApp.endProcess(); stub.stop() }

    private val state get() = AppStore.state.value
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))
    /**
     * With the default count, which is the current number of models, this only waits for loading
     * to finish. A given count also waits until the list reaches it, for example 2 after the
     * Ollama provider is saved.
     */
    private fun waitModels(count: Int = state.allModels.size) {
        TestApp.waitUntil { state.modelsLoading.isEmpty() && state.allModels.size == count }; compose.waitForIdle()
    }

    /**
     * Writes the providers and settings, starts the activity and waits for the first model load,
     * so each test begins from a settled screen.
     */
    private fun launch(providers: List<Provider>, settings: AppSettings = AppSettings()) {
        TestApp.reset(providers, settings)
        TestApp.launch()
        waitModels()
    }

    /** A provider that is off, so the app has no models (with none at all it would seed its own). */
    private val off get() = Provider(name = "Выкл", kind = ProviderKind.OPENAI, baseURL = stub.baseUrl("openai"), enabled = false)

    private fun openDrawerSettings() {
        compose.openDrawer()
        compose.onNodeWithText("Настройки").performClick()
    }

    @Test fun addCustomAndPresetProvidersAndPickTheirModels() {
        launch(listOf(off))
        compose.onNodeWithText("Настроить провайдеров").performClick()

        compose.onNodeWithText("Добавить провайдера").performClick()
        compose.onNodeWithText("Ollama").performClick()
        field("Название (любое)").performTextReplacement("Локальный")
        field("URL сервера").performTextReplacement(stub.baseUrl("ollama"))
        field("API-ключ").performTextReplacement("k")
        compose.onNodeWithText("Сохранить").performClick()
        // The off provider adds no models, so 2 is the stub's two models under the new Ollama
        // provider.
        waitModels(2)
        compose.onNodeWithText("Локальный · Ollama").assertIsDisplayed()
        compose.onNodeWithText("онлайн, моделей: 2", substring = true).assertIsDisplayed()

        compose.onNodeWithText("Добавить провайдера").performClick()
        compose.onAllNodesWithText("Anthropic (Claude)").onFirst().performClick() // the preset, above the kinds
        field("URL сервера").performTextReplacement(stub.baseUrl("anthropic"))
        field("API-ключ").performTextReplacement("k")
        compose.onNodeWithText("Сохранить").performClick()
        // The Anthropic provider adds the stub's two models again: 2 + 2 = 4.
        waitModels(4)
        // Providers are expected in the order they were added, after the disabled one written by
        // launch.
        assertEquals(listOf(ProviderKind.OPENAI, ProviderKind.OLLAMA, ProviderKind.ANTHROPIC), state.providers.map { it.kind })
        assertEquals(4, state.allModels.size)

        compose.onNodeWithContentDescription("Назад").performClick()
        compose.onNodeWithText("stub-chat").performClick()
        // Both new providers list stub-reasoner, so the row is matched by model name, provider
        // name and click action together.
        compose.onNode(hasText("stub-reasoner") and hasText("Anthropic (Claude)") and hasClickAction()).performClick()
        compose.waitForIdle()
        // Index 2 is the Anthropic provider, by the order asserted above.
        val anthropic = state.providers[2]
        assertEquals("stub-reasoner" to anthropic.id, state.selectedChat!!.let { it.modelID to it.providerID })
    }

    @Test fun editUrlAndKeyThenDisableAndDelete() {
        // Binding port 0 gets a free port, and use closes the socket at once. Nothing listens
        // there, so the provider is expected to show as unavailable.
        val closed = java.net.ServerSocket(0).use { it.localPort }
        launch(listOf(Provider(name = "Stub", kind = ProviderKind.GEMINI, baseURL = "http://127.0.0.1:$closed", apiKey = "bad")))
        openDrawerSettings()
        compose.onNodeWithText("недоступен", substring = true).assertIsDisplayed()

        compose.onNodeWithText("Stub · Google Gemini").performClick()
        field("URL сервера").performTextReplacement(stub.baseUrl("gemini"))
        field("API-ключ").performTextReplacement("k")
        compose.onNodeWithText("Сохранить").performClick()
        waitModels(2)
        compose.onNodeWithText("онлайн, моделей: 2", substring = true).assertIsDisplayed()
        // For Gemini the key is expected as the key query parameter, which appears in the recorded
        // URI. The URI is also the failure message.
        assertTrue(stub.requests.last().uri, "key=k" in stub.requests.last().uri)

        compose.onNodeWithText("Stub · Google Gemini").performClick()
        // The enabled switch is found as the toggleable node beside the Включён label. Turning it
        // off and saving should leave no models, hence waitModels(0).
        compose.onNode(isToggleable() and hasAnySibling(hasText("Включён"))).performScrollTo().performClick()
        compose.onNodeWithText("Сохранить").performClick()
        waitModels(0)
        compose.onNodeWithText("выключен", substring = true).assertIsDisplayed()
        assertTrue(state.allModels.isEmpty())

        compose.onNodeWithText("Stub · Google Gemini").performClick()
        compose.onNodeWithText("Удалить").performClick()
        compose.waitForIdle()
        assertTrue(state.providers.isEmpty())
        compose.onNodeWithText("Stub · Google Gemini").assertDoesNotExist()
    }

    @Test fun settingsTakeEffectAndSurviveRestart() {
        launch(listOf(Provider(name = "Stub", kind = ProviderKind.OPENAI, baseURL = stub.baseUrl("openai"), apiKey = "k")))
        openDrawerSettings()
        compose.onNodeWithText("Тёмная").performClick()
        // Sets the slider's progress to 20; later the test expects the message to be laid out at
        // 20 sp.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(20f) }
        field("Системный промпт").performTextReplacement("будь краток")
        // The Точная preset is expected to fill temperature, top-p and max tokens with 0.2, 0.8
        // and 2048. These are checked first on the fields and then in the request body.
        compose.onNodeWithText("Точная").performScrollTo().performClick()
        for ((label, shown) in listOf("Температура" to "0.2", "Top-p" to "0.8", "Макс. токенов" to "2048")) field(label).assert(hasText(shown))
        // With one context message, the second send's request should hold only the system prompt
        // and the latest message, 2 entries in all.
        field("Сообщений в контексте (0 — все)").performScrollTo().performTextReplacement("1")
        compose.onAllNodes(isToggleable()).onLast().performScrollTo().performClick() // "Показывать рассуждения"
        field("Лимит шагов").performScrollTo().performTextReplacement("1")
        compose.onNodeWithContentDescription("Назад").performClick()

        // Two sends, so that the context limit has an earlier message to drop from the second
        // request.
        AppStore.send("один"); TestApp.waitUntil { !state.isGenerating }
        AppStore.send("два"); TestApp.waitUntil { !state.isGenerating }
        compose.waitForIdle()
        val body = stub.lastRequest("chat/completions")!!.json()
        assertEquals("будь краток", body.getJSONArray("messages").getJSONObject(0).getString("content"))
        assertEquals(2, body.getJSONArray("messages").length()) // the system prompt and the last message
        assertEquals(listOf(0.2, 0.8, 2048), listOf(body.getDouble("temperature"), body.getDouble("top_p"), body.getInt("max_tokens")))
        compose.onNodeWithText("🧠 Размышления", substring = true).assertDoesNotExist()
        // Invokes the text node's GetTextLayoutResult action to read the style the message was
        // actually laid out with.
        val style = mutableListOf<TextLayoutResult>().also { r ->
            compose.onNodeWithText("два").fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(r)
        }.single().layoutInput.style
        assertEquals(20.sp to darkColorScheme().onSurface, style.fontSize to style.color)

        AppStore.newChat(); AppStore.setAgentMode(true)
        // The stub answers a last user message that names a listed tool with a tool call. So
        // list_dir takes the single allowed agent step, and the run is expected to end with the
        // step-limit error.
        AppStore.send("""list_dir {"path":"."}"""); TestApp.waitUntil { !state.isGenerating }
        assertTrue(state.selectedChat!!.messages.last().error!!.startsWith("Достигнут лимит шагов агента (1)"))

        val expected = AppSettings(ThemeOption.DARK, 20.0, "будь краток", 0.2, 0.8, 2048, contextMessages = 1, showReasoning = false, agentMaxSteps = 1)
        // Waits until settings.json parses to exactly the edited settings, then restarts on the
        // same data files to check that they are loaded back.
        TestApp.waitUntil { AppSettings.fromJson(org.json.JSONObject(File(TestApp.dataDir, "settings.json").readText())) == expected }
        TestApp.endProcess()
        TestApp.launch()
        assertEquals(expected, state.settings)
    }

    @Test fun allFilesAccessOpensTheSystemScreen() {
        // Launches directly rather than through launch, so the scenario is kept for onActivity and
        // no model wait is needed.
        TestApp.reset(listOf(off))
        val scenario = TestApp.launch()
        compose.onNodeWithText("Настроить провайдеров").performClick()
        compose.onNodeWithText("Доступ ко всем файлам").performScrollTo().performClick()
        scenario.onActivity { activity ->
            val started = shadowOf(activity.application).nextStartedActivity
            // Robolectric records started intents instead of opening them. The next one should be
            // the all-files access screen for this app's own package.
            assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, started.action)
            assertEquals("package:ru.rennerio.app", started.dataString)
        }
    }
}
