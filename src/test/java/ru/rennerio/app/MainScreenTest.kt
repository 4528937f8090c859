/*
 * Drives MainActivity's Compose UI under Robolectric against one ModelStubServer. launch() seeds a
 * single OpenAI-kind stub provider plus any chats, starts the activity and waits for the model
 * list. Each test then clicks, types and long-presses semantics nodes found by text or content
 * description. Results are checked on AppStore.state after waiting both for generation to end and
 * for Compose to go idle. The @After hook ends the app process before stopping the stub.
 */
package ru.rennerio.app

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.rennerio.stub.ModelStubServer

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * The empty rule launches nothing itself; TestApp.launch starts MainActivity and the rule
     * finds its composition.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Set by launch; stays null if a test fails before launching, and the hook then skips the
     * stop.
     */
    private var server: ModelStubServer? = null
    /**
     * Kept for steps that need the activity itself, such as answering the export picker.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    @After fun stopStub() { TestApp.endProcess(); server?.stop() }

    private fun launch(delayMs: Long = 0, chats: List<Conversation> = emptyList()) {
        val stub = ModelStubServer(key = "k", chunkDelayMs = delayMs).also { it.start(); server = it }
        TestApp.reset(listOf(Provider(name = "Stub", kind = ProviderKind.OPENAI, baseURL = stub.baseUrl(ProviderKind.OPENAI.id), apiKey = "k")), chats = chats)
        scenario = TestApp.launch()
        // Waiting for the model list keeps the first send from being refused for lack of a model.
        waitFor { AppStore.state.value.allModels.isNotEmpty() }
    }

    /**
     * Waits on store state first, then lets Compose settle so node lookups see the new state.
     */
    private fun waitFor(cond: () -> Boolean) { TestApp.waitUntil(cond = cond); compose.waitForIdle() }
    private fun idle() = waitFor { !AppStore.state.value.isGenerating }
    private val chat get() = AppStore.state.value.selectedChat!!
    /**
     * Matches the field while it shows the "Сообщение" placeholder; once text stays in it, as
     * after a refused send, the field is found by that text instead.
     */
    private val input get() = compose.onNode(hasSetTextAction() and hasText("Сообщение"))

    private fun send(text: String) {
        input.performTextInput(text)
        compose.onNodeWithContentDescription("Отправить").performClick()
        idle()
    }

    @Test fun sendFromHeroAndInputBar() {
        launch()
        // Tapping a suggestion on the empty chat sends it at once, with no typing.
        compose.onNodeWithText("Объясни, как работает HTTP").performClick()
        idle()
        compose.onAllNodesWithText("Эхо: Объясни, как работает HTTP", substring = true).onFirst().assertIsDisplayed()
        send("второй вопрос")
        compose.onAllNodesWithText("Эхо: второй вопрос", substring = true).onFirst().assertIsDisplayed()
        // Two questions and their two replies.
        assertEquals(4, chat.messages.size)

        // with no provider left the send is refused and the typed text stays
        AppStore.deleteProvider(AppStore.state.value.providers.single().id)
        send("третий")
        compose.onNode(hasSetTextAction() and hasText("третий")).assertIsDisplayed()
        assertEquals(4, chat.messages.size)
    }

    @Test fun stopKeepsPartialAnswer() {
        launch(delayMs = 300)
        input.performTextInput("раз два три четыре пять шесть семь")
        compose.onNodeWithContentDescription("Отправить").performClick()
        // while generating, the list asks for a frame on each frame to follow the answer, so the
        // clock is stepped by hand until the stop
        compose.mainClock.autoAdvance = false
        // Waits on the store only, because with the clock paused compose.waitForIdle inside
        // waitFor would not return.
        TestApp.waitUntil { chat.messages.last().content.startsWith("Эхо: раз") }
        // One frame lets the screen show the streamed text and the stop button before the click.
        compose.mainClock.advanceTimeByFrame()
        compose.onNodeWithContentDescription("Стоп").performClick()
        // The clock runs on its own again after the stop, so idle() can wait for Compose.
        compose.mainClock.autoAdvance = true
        idle()
        compose.onNodeWithContentDescription("Отправить").assertIsDisplayed()
        assertTrue(chat.messages.last().content, "модель:" !in chat.messages.last().content)
    }

    @Test fun cardsCopyEditDeleteAndRegenerate() {
        launch()
        send("один")
        compose.onNodeWithContentDescription("Копировать сообщение").performClick()
        // The copy action puts the reply's full stored content on the system clipboard.
        val clip = (TestApp.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(chat.messages.last().content, clip.getItemAt(0).text.toString())

        val answer = chat.messages.last().id
        compose.onNodeWithContentDescription("Сгенерировать заново").performClick()
        idle()
        // Regenerating replaces the reply: a new id, still two messages.
        assertNotEquals(answer, chat.messages.last().id)
        assertEquals(2, chat.messages.size)

        compose.onNodeWithContentDescription("Редактировать").performClick()
        // The edit field opens holding the old text "один", which is how it is found.
        compose.onNode(hasSetTextAction() and hasText("один")).performTextReplacement("ноль")
        compose.onNodeWithText("Сохранить и заново").performClick()
        idle()
        assertEquals("ноль", chat.messages[0].content)
        assertTrue(chat.messages[1].content.startsWith("Эхо: ноль"))

        // The reply is the last card, so onLast picks its delete button rather than the
        // question's.
        compose.onAllNodesWithContentDescription("Удалить сообщение").onLast().performClick()
        assertEquals(listOf(Role.USER), chat.messages.map { it.role })
    }

    @Test fun modePillsAndModelChip() {
        launch()
        send("привет")
        // Switching the pill sets agentMode on the chat, and the placeholder changes to the
        // agent's.
        compose.onNodeWithText("\ud83e\udd16 Агент").performClick()
        compose.waitForIdle()
        assertTrue(chat.agentMode)
        compose.onNodeWithText("Задача для агента").assertIsDisplayed()
        compose.onNodeWithText("\ud83d\udcac Чат").performClick()
        compose.waitForIdle()
        assertTrue(!chat.agentMode)

        // The chip shows the chat's current model; clicking it lists the stub's models, and
        // picking "stub-reasoner" stores it on the chat.
        compose.onNodeWithText("stub-chat").performClick()
        compose.onNodeWithText("stub-reasoner").performClick()
        compose.waitForIdle()
        assertEquals("stub-reasoner", chat.modelID)
        compose.onNodeWithText("stub-reasoner").assertIsDisplayed()
    }

    @Test fun drawerNewOpenRenamePinExportAndDelete() {
        val reply = listOf(ChatMessage(role = Role.USER, content = "вопрос"), ChatMessage(role = Role.ASSISTANT, content = "ответ"))
        launch(chats = listOf(Conversation(title = "Первый", messages = reply), Conversation(title = "Второй", messages = reply)))
        // A drawer row is clickable and holds both the title and the last-message preview "ответ",
        // which sets it apart from other nodes showing the same title.
        fun row(title: String) = compose.onNode(hasText(title) and hasText("ответ") and hasClickAction())
        fun menu(title: String, item: String) {
            // Each menu call opens the drawer first, then long-presses the row to reach its menu
            // item.
            compose.openDrawer(); row(title).performTouchInput { longClick() }; compose.onNodeWithText(item).performClick()
        }

        compose.openDrawer()
        row("Второй").performClick()
        compose.waitForIdle()
        assertEquals("Второй", chat.title)

        val before = AppStore.state.value.conversations.size
        compose.openDrawer()
        compose.onNode(hasText("Новый чат") and hasClickAction()).performClick()
        compose.waitForIdle()
        // A new chat adds one conversation and becomes the selected, empty chat.
        assertEquals(before + 1, AppStore.state.value.conversations.size)
        assertTrue(chat.messages.isEmpty())

        menu("Первый", "✏ Переименовать")
        compose.onNodeWithText("Переименовать чат").assertIsDisplayed()
        compose.onNode(hasSetTextAction() and hasText("Первый")).performTextReplacement("Главный")
        compose.onNodeWithText("Сохранить").performClick()
        compose.waitForIdle()
        // single fails unless exactly one chat got the new title.
        val main = AppStore.state.value.conversations.single { it.title == "Главный" }

        menu("Главный", "📌 Закрепить")
        // A pinned chat moves to the front of the list.
        assertTrue(AppStore.state.value.conversations.first().let { it.id == main.id && it.pinned })
        // The pinned row's title now carries the pin mark, and its menu offers unpinning.
        row("📌 Главный").performTouchInput { longClick() }
        compose.onNodeWithText("📌 Открепить").assertIsDisplayed()
        compose.onNodeWithText("📤 Экспортировать").performClick()
        compose.waitForIdle()
        val saved = Uri.parse("content://documents/main.md")
        // The stream is registered for the URI before the picker answers, so the app's export
        // write lands in file.
        val file = java.io.ByteArrayOutputStream().also { shadowOf(TestApp.context.contentResolver).registerOutputStream(saved, it) }
        scenario.onActivity { activity ->
            val picker = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
            assertEquals("Главный.md", picker.intent.getStringExtra(Intent.EXTRA_TITLE))
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(saved))
        }
        compose.waitForIdle()
        // What was written is exactly exportMarkdown for that chat.
        assertEquals(AppStore.exportMarkdown(main.id), file.toString(Charsets.UTF_8))

        menu("📌 Главный", "🗑 Удалить чат")
        compose.onNodeWithText("Удалить чат?").assertIsDisplayed()
        // The chat is removed only after the confirmation dialog is accepted.
        compose.onNodeWithText("Удалить").performClick()
        compose.waitForIdle()
        assertTrue(AppStore.state.value.conversations.none { it.id == main.id })
    }
}
