/*
 * Drives AppStore end to end against local ModelStubServer instances under Robolectric. Each test
 * resets the data files through TestApp, starts the store, sends text and waits on AppStore.state
 * until generation ends. It then checks the selected chat's last message, the stub's recorded
 * requests or files on disk. Stubs are started through stub() and collected in stubs so the @After
 * hook stops them. Store work runs off the test thread, so checks after a send go through
 * TestApp.waitUntil on a state predicate. The last test calls ChatService's streaming helpers
 * directly, with no server.
 */
package ru.rennerio.app

import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowTextToSpeech
import ru.rennerio.stub.ModelStubServer
import java.io.File
import java.nio.file.Files

/**
 * Robolectric supplies the Android classes the store and the speak tool touch, such as Looper and
 * the TextToSpeech shadow.
 */
@RunWith(RobolectricTestRunner::class)
class GenerationTest {
    /**
     * Every stub started by stub(), in start order; tests read the requests of the newest one
     * through stubs.last() and of the first through stubs[0].
     */
    private val stubs = mutableListOf<ModelStubServer>()

    /**
     * Runs after each test, failed ones included, so no stub keeps serving into the next test.
     */
    @After fun stopStubs() = stubs.forEach { it.stop() }

    /**
     * Every stub takes the key "k" that provider() also sets, so requests authenticate unless a
     * test overrides apiKey, as the 401 case does. delayMs becomes chunkDelayMs, which the stop
     * tests raise to keep a reply streaming long enough to interrupt.
     */
    private fun stub(delayMs: Long = 0) = ModelStubServer(key = "k", chunkDelayMs = delayMs).also { it.start(); stubs += it }

    /**
     * Names the provider after its kind's id and points it at the stub's URL for that kind, so one
     * stub can serve any ProviderKind; a new stub is started unless one is passed in.
     */
    private fun provider(kind: ProviderKind, server: ModelStubServer = stub()) =
        Provider(name = kind.id, kind = kind, baseURL = server.baseUrl(kind.id), apiKey = "k")

    /**
     * Starts the store on fresh data files and waits for the model lists. A refresh that the last
     * test left on an IO thread may still mark its own provider offline, so only these are counted.
     */
    private fun start(providers: List<Provider>, settings: AppSettings = AppSettings(), chats: List<Conversation> = emptyList()) {
        TestApp.reset(providers, settings, chats)
        AppStore.init(TestApp.context)
        // Only enabled providers are waited for, so start returns even when the sole provider is
        // disabled, as in sendRefusesEmptyTextAndChatWithoutModel.
        TestApp.waitUntil { AppStore.state.value.let { s -> s.modelsLoading.isEmpty() && providers.filter { it.enabled }.all { it.id in s.providerOnline } } }
    }

    /**
     * Throws if the store has no selected chat; every caller expects one after start or newChat.
     */
    private val chat get() = AppStore.state.value.selectedChat!!
    private val last get() = chat.messages.last()

    private fun send(text: String) {
        // A null result means the message was accepted; the refusal tests compare the returned
        // text instead. The wait then covers the whole reply, agent tool steps included.
        assertNull(AppStore.send(text))
        TestApp.waitUntil { !AppStore.state.value.isGenerating }
    }

    @Test fun eachKindStreamsReplyAndReasoningAndRetitlesChat() {
        // Restarts the store for each kind, so each pass sees one provider and a fresh chat.
        for (kind in ProviderKind.entries) {
            start(listOf(provider(kind)))
            send("привет мир")
            // Only the part before " |" is compared, because the stub appends more after it, such
            // as the message count checked in regenerateEditAndDeleteMessages.
            assertEquals(kind.id, "Эхо: привет мир", last.content.substringBefore(" |"))
            assertEquals(kind.id, "Думаю о: привет мир", last.reasoning)
            assertEquals("stub-chat", last.modelID)
            // streamingMessageId is cleared once the stream has ended.
            assertNull(AppStore.state.value.streamingMessageId)
            // The title is waited for, not asserted at once, because retitling is a separate
            // request after the reply and its prompt comes back echoed.
            TestApp.waitUntil { chat.title.startsWith("Эхо: Дай короткое имя") }
        }
    }

    @Test fun stopOrEditCutsAStreamingReply() {
        start(listOf(provider(ProviderKind.OPENAI, stub(delayMs = 150))))
        // A long prompt and a 150 ms chunk delay keep the reply streaming long enough to be
        // stopped midway.
        assertNull(AppStore.send("раз два три четыре пять шесть семь восемь"))
        TestApp.waitUntil { last.content.startsWith("Эхо: раз") }
        // A send during generation is refused with a message, not queued.
        assertEquals("Дождитесь окончания генерации или остановите её кнопкой ■", AppStore.send("ещё"))
        AppStore.stop()
        TestApp.waitUntil { !AppStore.state.value.isGenerating }
        val partial = last.content
        // 400 ms leaves room for more 150 ms chunks; the content compared next must not have
        // grown, so nothing is appended after a stop.
        Thread.sleep(400)
        TestApp.waitUntil { true }
        assertEquals(partial, last.content)
        // The absence of "модель:" shows the reply never ran to its end, and a stopped reply
        // carries no error.
        assertTrue(partial, "модель:" !in partial)
        assertNull(last.error)
        assertNull(AppStore.state.value.streamingMessageId)

        // an edit replaces the streaming reply, and the new one keeps the generating flag
        assertNull(AppStore.send("ещё раз"))
        TestApp.waitUntil { last.content.startsWith("Эхо: ещё") }
        // Editing the first user message with regenerate drops the streaming reply and starts a
        // new one from the edited text.
        AppStore.editMessage(chat.messages[0].id, "ноль", regenerate = true)
        TestApp.waitUntil { last.content.startsWith("Эхо: ноль") }
        // The new reply keeps isGenerating true even though the old stream was cancelled.
        assertTrue(AppStore.state.value.isGenerating)
        AppStore.stop()

        // a stop does not wait for a server that has gone quiet
        start(listOf(provider(ProviderKind.OPENAI, stub(delayMs = 8000))))
        assertNull(AppStore.send("тишина"))
        // Waiting until the stub has seen the chat request makes sure the stop hits an open
        // request, not one still being sent.
        TestApp.waitUntil { stubs.last().requests.any { "chat" in it.uri } }
        Thread.sleep(300)
        AppStore.stop()
        // The 3000 ms limit fails the test if stop waits for the server's next chunk.
        TestApp.waitUntil(timeoutMs = 3000) { !AppStore.state.value.isGenerating }
    }

    @Test fun regenerateEditAndDeleteMessages() {
        start(listOf(provider(ProviderKind.OPENAI)))
        send("один")
        val first = last.id
        // regenerate replaces the assistant reply rather than appending one, so the count stays at
        // 2 while the id changes.
        assertNull(AppStore.regenerate())
        TestApp.waitUntil { !AppStore.state.value.isGenerating }
        assertEquals(2, chat.messages.size)
        assertNotEquals(first, last.id)
        send("два")
        assertEquals(4, chat.messages.size)
        // Editing message 0 with regenerate drops everything after it, so only one user message is
        // left.
        AppStore.editMessage(chat.messages[0].id, "ноль", regenerate = true)
        TestApp.waitUntil { !AppStore.state.value.isGenerating }
        assertEquals(listOf("ноль"), chat.messages.filter { it.role == Role.USER }.map { it.content })
        // The stub's count of 1 shows the new request carried only the edited message.
        assertTrue(last.content.startsWith("Эхо: ноль | сообщений: 1"))
        // deleteMessage takes effect at once, with no wait, and leaves the user message.
        AppStore.deleteMessage(last.id)
        assertEquals(listOf(Role.USER), chat.messages.map { it.role })
    }

    @Test fun sendRefusesEmptyTextAndChatWithoutModel() {
        start(listOf(provider(ProviderKind.OPENAI).copy(enabled = false)))
        // Whitespace-only text is refused before any model check.
        assertEquals("Пустое сообщение", AppStore.send("  \n"))
        // With the only provider disabled there are no models, so non-empty text is refused too.
        assertEquals("Нет доступных моделей. Откройте Настройки → Провайдеры и добавьте сервер.", AppStore.send("x"))
    }

    @Test fun serverErrorsShowOnAssistantMessage() {
        val server = stub()
        // Binds a free port and closes it at once, leaving a port with nothing listening for the
        // refused-connection case.
        val closed = java.net.ServerSocket(0).use { it.localPort }
        // unknown model on the only provider, then a wrong key, then a refused connection
        start(listOf(provider(ProviderKind.OPENAI, server)), chats = listOf(Conversation(modelID = "nope")))
        // Selecting the seeded chat makes the send use its model "nope" instead of a new chat's
        // default.
        AppStore.selectChat(AppStore.state.value.conversations[0].id)
        send("a")
        assertTrue(last.error!!, last.error!!.startsWith("HTTP 404"))
        // The Anthropic provider on the same stub with key "bad" gets 401. The Ollama provider on
        // the closed port fails before any HTTP status and gets the network prefix. Both chats use
        // "stub-chat", so the model is not the cause.
        for ((p, prefix) in listOf(provider(ProviderKind.ANTHROPIC, server).copy(apiKey = "bad") to "HTTP 401",
                Provider(name = "off", kind = ProviderKind.OLLAMA, baseURL = "http://127.0.0.1:$closed") to "Сеть: ")) {
            start(listOf(p), chats = listOf(Conversation(modelID = "stub-chat")))
            AppStore.selectChat(AppStore.state.value.conversations[0].id)
            send("b")
            assertTrue(last.error!!, last.error!!.startsWith(prefix))
            // A failed request leaves the reply content empty and reports the cause only in error.
            assertEquals("", last.content)
        }
    }

    @Test fun agentRunsToolsAndAnswersWithTheirResults() {
        val work = Files.createTempDirectory("work").toFile()
        start(listOf(provider(ProviderKind.OPENAI)), AppSettings(agentWorkDir = work.path))
        // Agent mode is set on a fresh chat, so messages[1] below is the first assistant step.
        AppStore.newChat(); AppStore.setAgentMode(true)
        // The prompt names a tool and its JSON arguments; the file checked next shows the call ran
        // inside agentWorkDir.
        send("""write_file {"path":"a.txt","content":"привет"}""")
        assertEquals("привет", File(work, "a.txt").readText())
        // messages[1] is the step carrying the tool call, while last is the final answer built
        // from the tool results.
        val step = chat.messages[1]
        val call = step.toolCalls!!.single()
        assertEquals("write_file", call.name)
        assertEquals(ToolStatus.OK, call.status)
        assertNotNull(call.duration)
        assertTrue(last.content, last.content.startsWith("Результаты инструментов: write_file → «${call.result}»"))
        // the results went back as a tool message with the call's id
        val sent = stubs[0].requests.last { "tool_call_id" in it.body }.json().getJSONArray("messages")
        // The tool message is the last entry of that request's messages array.
        assertEquals(call.id, sent.getJSONObject(sent.length() - 1).getString("tool_call_id"))

        // A second turn in the same chat reads back the file the first one wrote.
        send("""read_file {"path":"a.txt"}""")
        assertTrue(last.content, last.content.startsWith("Результаты инструментов: read_file → «привет"))
    }

    @Test fun agentSpeaksWhenTheEngineReportsOnTheMainThread() {
        start(listOf(provider(ProviderKind.OPENAI)))
        AppStore.newChat(); AppStore.setAgentMode(true)
        assertNull(AppStore.send("""speak {"text":"Привет"}"""))
        // The speak tool creates its TextToSpeech first; its init listener is driven by hand
        // below.
        TestApp.waitUntil { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
        val tts = Shadow.extract<ShadowTextToSpeech>(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // as on a device, the engine's init callback comes through the main looper
        Handler(Looper.getMainLooper()).post { tts.onInitListener.onInit(TextToSpeech.SUCCESS) }
        // Generation can only finish after the init callback has run on the main looper.
        TestApp.waitUntil { !AppStore.state.value.isGenerating }
        assertEquals("Говорю вслух: Привет" to ToolStatus.OK, chat.messages[1].toolCalls!!.single().let { it.result to it.status })
        assertEquals("Привет", tts.lastSpokenText)
    }

    @Test fun debugLogIsWrittenOnlyWithItsFlagFile() {
        start(listOf(provider(ProviderKind.OPENAI)))
        send("без флага")
        val log = File(TestApp.dataDir, "debug.log")
        // Without debug.log.flag no log file is written, even after a full reply.
        assertFalse(log.exists())
        File(TestApp.dataDir, "debug.log.flag").createNewFile()
        TestApp.endProcess(); AppStore.init(TestApp.context) // the next start finds the flag
        // No start() here, so the model list is awaited directly before sending.
        TestApp.waitUntil { AppStore.state.value.allModels.isNotEmpty() }
        send("с флагом")
        // The log text doubles as the assertion message, so a failure shows what was written.
        assertTrue(log.readText(), "gen: готово за" in log.readText())
    }

    @Test fun agentStepLimitAndNonOpenAIProviders() {
        // agentMaxSteps = 1 lets one tool step run, then ends the loop with an error on the last
        // message while that call still ends OK.
        start(listOf(provider(ProviderKind.OPENAI)), AppSettings(agentMaxSteps = 1, agentWorkDir = Files.createTempDirectory("w").toString()))
        AppStore.newChat(); AppStore.setAgentMode(true)
        send("""list_dir {"path":"."}""")
        assertEquals("Достигнут лимит шагов агента (1). Увеличьте лимит в Настройках → Агент или уточните задачу.", last.error)
        assertEquals(ToolStatus.OK, chat.messages[1].toolCalls!!.single().status)

        start(listOf(provider(ProviderKind.OLLAMA)))
        AppStore.newChat(); AppStore.setAgentMode(true)
        // On an Ollama provider agent mode is refused before any chat request.
        send("list_dir")
        assertTrue(last.error!!, last.error!!.startsWith("Агентский режим работает с OpenAI-совместимыми провайдерами"))
        assertEquals(1, stubs.last().requests.size) // only the model list was asked for
    }

    @Test fun chatsSettingsAndProvidersSurviveRestart() {
        val p = provider(ProviderKind.GEMINI)
        start(listOf(p), AppSettings(systemPrompt = "будь краток", contextMessages = 3))
        send("запомни")
        // Saving happens after the reply, so the file itself is awaited.
        TestApp.waitUntil { File(TestApp.dataDir, "conversations.json").let { it.exists() && "Эхо: запомни" in it.readText() } }
        // a new start reads the files back
        TestApp.endProcess()
        AppStore.init(TestApp.context)
        val s = AppStore.state.value
        // Whole-object equality: every provider field and both changed settings came back, and all
        // other settings kept their defaults.
        assertEquals(listOf(p), s.providers)
        assertEquals(AppSettings(systemPrompt = "будь краток", contextMessages = 3), s.settings)
        assertEquals(listOf("запомни"), s.selectedChat!!.messages.filter { it.role == Role.USER }.map { it.content })
        assertTrue(s.selectedChat!!.messages.last().content.startsWith("Эхо: запомни"))

        // files torn by a crash mid-write are kept aside, and the next save spares the backup
        val conversations = File(TestApp.dataDir, "conversations.json")
        // Half the saved text is no longer valid JSON, and providers.json gets an unclosed array.
        val torn = conversations.readText().let { it.take(it.length / 2) }
        conversations.writeText(torn); File(TestApp.dataDir, "providers.json").writeText("[{")
        TestApp.endProcess(); AppStore.init(TestApp.context)
        TestApp.waitUntil { conversations.exists() && File(TestApp.dataDir, "providers.json").exists() }
        // The unreadable files are moved to .broken with their content unchanged.
        assertEquals(torn, File(TestApp.dataDir, "conversations.json.broken").readText())
        // A missing backup passes; a backup holding the torn text fails.
        assertNotEquals(torn, File(TestApp.dataDir, "conversations.json.bak").takeIf { it.exists() }?.readText())
        assertEquals("[{", File(TestApp.dataDir, "providers.json.broken").readText())
    }

    /**
     * Two streamed chunks split two calls: index 0 has its name and arguments cut midway, and
     * index 1 gets its arguments only in the second chunk. Fragments with the same index are
     * appended, the first chunk's id is kept, and the sorted map returns the calls in index order.
     */
    @Test fun toolCallFragmentsMergeByIndex() {
        val acc = sortedMapOf<Int, ToolCall>()
        for (line in listOf(
            """{"choices":[{"delta":{"tool_calls":[{"index":0,"id":"c1","function":{"name":"read_","arguments":"{\"pa"}},{"index":1,"id":"c2","function":{"name":"list_dir","arguments":""}}]}}]}""",
            """{"choices":[{"delta":{"tool_calls":[{"index":0,"function":{"name":"file","arguments":"th\":1}"}},{"index":1,"function":{"arguments":"{}"}}]}}]}""",
        )) {
            // The raw line keeps its "data: " prefix, and the cast fails if the result is anything
            // but a Delta.
            val delta = (ChatService.parseOpenAIDataLine("data: $line") as LineEvent.Delta).delta
            ChatService.mergeToolCallFragments(acc, delta.toolCalls!!)
        }
        assertEquals(listOf(ToolCall("c1", "read_file", "{\"path\":1}"), ToolCall("c2", "list_dir", "{}")), acc.values.toList())
    }
}
