/*
 * Keeps the app's whole state (settings, providers, fetched model lists and chats) in one state
 * flow and mirrors settings, providers and chats to JSON files under a data folder. init must run
 * first: it loads the files, starts a collector that rewrites the files after each state change,
 * and refreshes model lists. Chat, provider and generation methods all change state through atomic
 * update calls. A generation runs as one job in the store's scope and streams deltas into a
 * placeholder assistant message. The agent variant loops over tool-call steps until the model
 * stops asking for tools.
 */
package ru.rennerio.app

import android.content.Context

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Единое хранилище состояния + персистентность (JSON-файлы в filesDir/data).
 * Изменения — через методы ниже.
 */
object AppStore {

    /**
     * Both are set only in init; reading them earlier throws, as lateinit properties do.
     */
    internal lateinit var appContext: Context
    private lateinit var dir: File

    /**
     * Single source of truth; each change replaces the whole immutable AppState, and every change
     * reaches the disk collector started in init.
     */
    val state = MutableStateFlow(AppState())

    /**
     * SupervisorJob means a failing child such as a model refresh does not cancel the save
     * collector or a generation. Main.immediate runs launched work at once when already on the
     * main thread.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Holds at most one running generation; each start cancels the previous job before storing the
     * new one.
     */
    internal var genJob: Job? = null
    /**
     * Guards against repeated init calls, for example from a recreated activity, which would
     * otherwise start a second save collector.
     */
    private var initialized = false

    // ---- persistence ----

    fun init(context: Context) {
        if (initialized) return
        initialized = true
        appContext = context.applicationContext
        dir = File(appContext.filesDir, "data").apply { mkdirs() }
        DebugLog.init(dir)
        // Loading comes before the collectors start, so the first value saved back is the loaded
        // state and not the empty default.
        load()
        // A StateFlow is conflated, so rapid changes such as streaming deltas may be saved only as
        // their latest snapshot. Each write runs on the IO dispatcher.
        // сохранение на диск при каждом изменении состояния
        scope.launch { observeState() }
        // Uses the providers just loaded; a failed fetch only marks that provider offline inside
        // refreshModels.
        // загрузка списков моделей включённых провайдеров
        scope.launch { refreshProvidersWithRetry() }
    }

    /**
     * Each file is read inside its own try block, so a missing or corrupt file keeps the current
     * default for that part and does not block the others. A corrupt file is moved aside to
     * «.broken», so the next save neither overwrites it nor copies it over the backup.
     */
    private fun load() {
        var s = state.value
        s = try {
            val f = File(dir, "settings.json")
            if (f.exists()) s.copy(settings = AppSettings.fromJson(JSONObject(f.readText())))
            else s
        } catch (e: Exception) { moveAside("settings.json"); s }

        var providers = s.providers
        try {
            val f = File(dir, "providers.json")
            if (f.exists()) {
                val arr = JSONArray(f.readText())
                // A parse failure midway leaves providers at its previous value, because the
                // assignment only happens after the whole array maps.
                providers = (0 until arr.length()).map { Provider.fromJson(arr.getJSONObject(it)) }
            }
        } catch (e: Exception) { moveAside("providers.json") }

        var convs = s.conversations
        var selected: String? = null
        try {
            val f = File(dir, "conversations.json")
            if (f.exists()) {
                val arr = JSONArray(f.readText())
                convs = (0 until arr.length()).map { Conversation.fromJson(arr.getJSONObject(it)) }
                // The selected chat is not persisted; after a load it is always the first stored
                // conversation.
                selected = convs.firstOrNull()?.id
            }
        } catch (e: Exception) { moveAside("conversations.json") }

        // дефолтный провайдер при первом запуске
        if (providers.isEmpty()) {
            // Seeded only when no provider was loaded, so deleting every provider brings this
            // default back on the next start.
            providers = listOf(
                Provider(
                    name = "Strata",
                    kind = ProviderKind.OPENAI,
                    baseURL = "http://203.0.113.10:8081/v1"
                )
            )
        }
        // чат при первом запуске
        if (convs.isEmpty()) {
            // An empty chat list is never shown; a fresh conversation is created and selected.
            val c = Conversation()
            convs = listOf(c)
            selected = c.id
        } else if (selected == null) {
            selected = convs.firstOrNull()?.id
        }

        // Model lists, online flags and loading sets are not persisted, so they keep their
        // defaults until refreshModels fills them.
        state.value = s.copy(
            providers = providers,
            conversations = convs,
            selectedChatId = selected
        )
    }

    private fun moveAside(name: String) = File(dir, name).renameTo(File(dir, "$name.broken"))

    /** Сохраняет настройки/провайдеров/чаты на диск. */
    internal fun saveNow(
        sSnap: AppSettings,
        provSnap: List<Provider>,
        convSnap: List<Conversation>
    ) {
        // Each file is written separately and failures are ignored, so one failed write does not
        // stop the others.
        try {
            File(dir, "settings.json").writeText(sSnap.toJson().toString(2))
        } catch (e: Exception) { }
        try {
            val arr = JSONArray()
            provSnap.forEach { arr.put(it.toJson()) }
            File(dir, "providers.json").writeText(arr.toString(2))
        } catch (e: Exception) { }
        // The previous conversations file is copied to a .bak file before the overwrite. An empty
        // or missing file leaves the last backup untouched.
        val f = File(dir, "conversations.json")
        try {
            // бэкап прошлой версии перед перезаписью
            val prev = if (f.exists()) f.readText() else null
            if (!prev.isNullOrEmpty()) File(dir, "conversations.json.bak").writeText(prev)
        } catch (e: Exception) { }
        try {
            val arr = JSONArray()
            convSnap.forEach { arr.put(it.toJson()) }
            f.writeText(arr.toString(2))
        } catch (e: Exception) { }
    }

    // ---- state helpers ----

    internal fun mutateChat(chatId: String, f: (Conversation) -> Conversation) {
        // Applies f to the chat with the given id inside an atomic update. An unknown id returns
        // the state unchanged and f is not called.
        state.update { s ->
            val idx = s.conversations.indexOfFirst { it.id == chatId }
            if (idx < 0) return@update s
            val list = s.conversations.toMutableList()
            list[idx] = f(list[idx])
            s.copy(conversations = list)
        }
    }

    /** Атомарно обновить одно конкретное сообщение (используется стриминг-коллектором). */
    internal fun updateMessage(
        chatId: String,
        msgId: String,
        f: (ChatMessage) -> ChatMessage
    ): Boolean {
        // update may rerun its lambda when another writer wins the race, so changed is set inside
        // it and reflects the final attempt. Returns false when the chat or message no longer
        // exists, for example after deletion mid-stream.
        var changed = false
        state.update { s ->
            val ci = s.conversations.indexOfFirst { it.id == chatId }
            if (ci < 0) return@update s
            val conv = s.conversations[ci]
            val mi = conv.messages.indexOfFirst { it.id == msgId }
            if (mi < 0) return@update s
            changed = true
            val msgs = conv.messages.toMutableList()
            msgs[mi] = f(msgs[mi])
            val convs = s.conversations.toMutableList()
            convs[ci] = conv.copy(messages = msgs)
            s.copy(conversations = convs)
        }
        return changed
    }

    // ---- чаты ----

    fun newChat() {
        // The new chat inherits the model of the first conversation that has one. Otherwise it
        // takes the first entry of allModels. With neither, it has no model until refreshModels or
        // resolveModel assigns one.
        val s = state.value
        val pinModel = s.conversations.firstOrNull { it.modelID != null }
        val c = Conversation().let {
            if (pinModel != null) it.copy(modelID = pinModel.modelID, providerID = pinModel.providerID)
            else s.allModels.firstOrNull()?.let { m -> it.copy(modelID = m.id, providerID = m.providerID) } ?: it
        }
        // Prepended and selected in one update, so the list and the selection never disagree.
        state.update { it.copy(conversations = listOf(c) + it.conversations, selectedChatId = c.id) }
    }

    fun selectChat(id: String) = state.update { it.copy(selectedChatId = id) }

    fun deleteChat(id: String) {
        // When the deleted chat was selected, the selection moves to the first remaining chat, or
        // to null when none remain.
        state.update { s ->
            val list = s.conversations.filter { it.id != id }
            val sel = if (s.selectedChatId == id) list.firstOrNull()?.id else s.selectedChatId
            s.copy(conversations = list, selectedChatId = sel)
        }
    }

    /**
     * An empty title is replaced by a fixed placeholder text; a blank but non-empty title is kept
     * as is.
     */
    fun renameChat(id: String, title: String) = mutateChat(id) {
        it.copy(title = title.ifEmpty { "Без названия" })
    }

    fun togglePin(id: String) {
        mutateChat(id) { it.copy(pinned = !it.pinned) }
        // Sorting after the toggle moves the chat into or out of the pinned block at once.
        sortConversations()
    }

    /** Закреплённые сверху, далее по updatedAt. */
    fun sortConversations() {
        // Pinned chats come first; within each group, newer updatedAt comes first. A pinned chat
        // from yesterday sorts above an unpinned one from today.
        state.update { s ->
            val sorted = s.conversations.sortedWith(
                compareByDescending<Conversation> { it.pinned }.thenByDescending { it.updatedAt }
            )
            s.copy(conversations = sorted)
        }
    }

    /**
     * Stores both ids, so providerFor can match the model to the provider whose list contains it.
     */
    fun setModel(model: ModelInfo, chatId: String) = mutateChat(chatId) {
        it.copy(modelID = model.id, providerID = model.providerID)
    }

    /** Markdown-экспорт беседы (возвращает текст). */
    fun exportMarkdown(chatId: String): String? {
        // Returns null for an unknown chat id. Otherwise a heading with the title, then one
        // section per user or assistant message.
        val c = state.value.conversations.firstOrNull { it.id == chatId } ?: return null
        val sb = StringBuilder()
        sb.append("# ${c.title}\n\n")
        for (m in c.messages) {
            // Failed messages are left out of the export entirely.
            if (m.error != null) continue
            when (m.role) {
                Role.USER -> sb.append("## 👤 Пользователь\n\n${m.content}\n\n")
                Role.ASSISTANT -> {
                    sb.append("## 🤖 Ассистент")
                    m.modelID?.let { sb.append(" (`$it`)") }
                    sb.append("\n\n${m.content}\n\n")
                }
                // System messages are skipped; they never appear in the export.
                Role.SYSTEM -> {}
            }
        }
        return sb.toString()
    }

    // ---- провайдеры ----

    fun addProvider(p: Provider) {
        // The fetch starts right after the append, so refreshModels sees the provider already in
        // the list.
        state.update { it.copy(providers = it.providers + p) }
        scope.launch { refreshModels(p) }
    }

    fun updateProvider(p: Provider) {
        // Drops the cached model list for that id before refetching, so stale models from an old
        // address do not linger.
        state.update {
            it.copy(
                providers = it.providers.map { pr -> if (pr.id == p.id) p else pr },
                models = it.models - p.id
            )
        }
        scope.launch { refreshModels(p) }
    }

    fun deleteProvider(id: String) {
        // Also removes the provider's models and online flag. Chats still pointing at its models
        // are left as they are and are repaired later by resolveModel.
        state.update {
            it.copy(
                providers = it.providers.filter { pr -> pr.id != id },
                models = it.models - id,
                providerOnline = it.providerOnline - id
            )
        }
    }

    /**
     * Marks the provider as loading, fetches its models, then records the list and marks it
     * online. On any failure it drops the list and marks it offline. The finally block clears the
     * loading mark on success, failure and cancellation alike.
     */
    suspend fun refreshModels(provider: Provider) {
        state.update { it.copy(modelsLoading = it.modelsLoading + provider.id) }
        try {
            val models = ChatService.fetchModels(provider)
            state.update { s ->
                val newModels = s.models + (provider.id to models)
                val online = s.providerOnline + (provider.id to true)
                // Выбранному чату без модели назначить первую доступную
                val defModel = s.providers
                    .filter { it.enabled }
                    .flatMap { p ->
                        val m = if (p.id == provider.id) models else s.models[p.id] ?: emptyList()
                        // The fresh list is used for this provider because s.models does not yet
                        // hold it. Others use their cached lists.
                        m.firstOrNull()?.let { listOf(it) } ?: emptyList()
                    }
                    .firstOrNull()
                // Only the selected chat without a model gets the default, which is the first
                // model of the first enabled provider that has any. Example: if provider A has no
                // models and B lists m1 and m2, the chat gets m1 from B.
                val convs = if (s.selectedChatId != null && defModel != null) {
                    val idx = s.conversations.indexOfFirst { it.id == s.selectedChatId }
                    if (idx >= 0 && s.conversations[idx].modelID == null) {
                        val list = s.conversations.toMutableList()
                        list[idx] = list[idx].copy(
                            modelID = defModel.id,
                            providerID = defModel.providerID
                        )
                        list
                    } else s.conversations
                } else s.conversations
                s.copy(
                    conversations = convs,
                    models = newModels,
                    providerOnline = online
                )
            }
        } catch (e: Exception) {
            // Cancellation also lands here, since it is an Exception, so a cancelled refresh marks
            // the provider offline.
            state.update { s ->
                s.copy(
                    models = s.models - provider.id,
                    providerOnline = s.providerOnline + (provider.id to false)
                )
            }
        } finally {
            state.update { it.copy(modelsLoading = it.modelsLoading - provider.id) }
        }
    }

    /**
     * Returns the first provider whose fetched list contains the model id, or null for a null id.
     */
    fun providerFor(modelID: String?): Provider? {
        val s = state.value
        if (modelID == null) return null
        for (p in s.providers) {
            if ((s.models[p.id] ?: emptyList()).any { it.id == modelID }) return p
        }
        // фолбэк — единственный включённый провайдер
        val enabled = s.providers.filter { it.enabled }
        // When model lists are not loaded yet, a single enabled provider is assumed; with zero or
        // several enabled providers the result is null.
        return if (enabled.size == 1) enabled[0] else null
    }

    // ---- генерация ----

    /** Гарантирует валидную модель для чата: либо уже назначенная, либо первая
     *  доступная (пин). Возвращает modelID или null, если нет чата или моделей. */
    private fun resolveModel(chatId: String): String? {
        // Keeps the chat's model while some provider still matches it. Otherwise it pins the first
        // available model with setModel, which changes state as a side effect.
        val s = state.value
        val conv = s.conversations.firstOrNull { it.id == chatId } ?: return null
        val current = conv.modelID
        if (current != null && providerFor(current) != null) return current
        // модель не назначена или потеряна — берём первую доступную и пинуем
        val first = s.allModels.firstOrNull() ?: return null
        setModel(first, chatId)
        return first.id
    }

    /** Отправить сообщение. Возвращает текст ошибки или null при успехе. */
    fun send(text: String): String? {
        // Validates the text, ensures a selected chat exists, resolves model and provider, appends
        // the user message, then starts the generation. Each failure returns a user-facing message
        // and leaves the chat untouched.
        val s = state.value
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return "Пустое сообщение"
        if (s.isGenerating) return "Дождитесь окончания генерации или остановите её кнопкой ■"

        // A missing or stale selection creates a new chat. newChat selects it, so the id is read
        // back from state.
        val chatId = s.selectedChatId?.takeIf { id -> s.conversations.any { it.id == id } }
            ?: run { newChat(); state.value.selectedChatId ?: return "Не удалось создать чат" }
        val conv = state.value.conversations.first { it.id == chatId }

        val modelID = resolveModel(chatId)
            ?: return "Нет доступных моделей. Откройте Настройки → Провайдеры и добавьте сервер."
        val provider = providerFor(modelID) ?: return "Провайдер модели не найден"

        val userMessage = ChatMessage(role = Role.USER, content = trimmed)
        // Only the first user message sets the interim title. Example: a 50-character text becomes
        // its first 42 characters plus an ellipsis, while a 30-character text is used whole.
        val newTitle = if (conv.messages.count { it.role == Role.USER } == 0)
            trimmed.take(42) + if (trimmed.length > 42) "…" else "" else conv.title

        // updatedAt is refreshed here, but the list is not re-sorted.
        mutateChat(chatId) {
            it.copy(
                title = newTitle,
                updatedAt = System.currentTimeMillis(),
                messages = it.messages + userMessage
            )
        }
        // startGeneration reads the chat again from state, so the user message just appended is
        // part of the history it sends.
        startGeneration(chatId, modelID, provider)
        return null
    }

    /** Перегенерировать последний ответ ассистента. */
    fun regenerate(): String? {
        // Drops the last message only when it is an assistant reply, then regenerates from the
        // remaining history. A trailing user message, such as after a failed send, is simply
        // answered again.
        val s = state.value
        if (s.isGenerating) return "Уже идёт генерация"
        val chatId = s.selectedChatId ?: return "Нет выбранного чата"
        val conv = s.conversations.firstOrNull { it.id == chatId } ?: return "Нет выбранного чата"
        val modelID = resolveModel(chatId)
            ?: return "Нет доступных моделей (Настройки → Провайдеры)"
        val provider = providerFor(modelID) ?: return "Провайдер модели не найден"

        // убираем последний ответ ассистента
        val last = conv.messages.lastOrNull()
        // A failed assistant reply is also an ASSISTANT message, so it is removed as well.
        if (last?.role == Role.ASSISTANT) {
            mutateChat(chatId) { it.copy(messages = it.messages.dropLast(1)) }
        }
        startGeneration(chatId, modelID, provider)
        return null
    }

    /** Отредактировать сообщение: обрезать всё после него и при необходимости перегенерировать. */
    fun editMessage(msgId: String, newText: String, regenerate: Boolean) {
        // Acts on the selected chat only. An unknown message id leaves the chat unchanged, but
        // regeneration may still start.
        val chatId = state.value.selectedChatId ?: return
        mutateChat(chatId) { c ->
            val idx = c.messages.indexOfFirst { it.id == msgId }
            if (idx < 0) return@mutateChat c
            val msgs = c.messages.toMutableList()
            msgs[idx] = msgs[idx].copy(content = newText)
            // Keeps the edited message and everything before it; all later messages, including
            // replies, are discarded.
            c.copy(messages = msgs.subList(0, idx + 1).toList())
        }
        val conv = state.value.conversations.firstOrNull { it.id == chatId } ?: return
        // If no model or provider can be resolved, nothing starts and no error is reported.
        if (regenerate) {
            val modelID = resolveModel(chatId)
            val provider = if (modelID != null) providerFor(modelID) else null
            if (modelID != null && provider != null) startGeneration(chatId, modelID, provider)
        }
    }

    fun deleteMessage(msgId: String) {
        // Acts on the selected chat only; an id not found there changes nothing.
        val chatId = state.value.selectedChatId ?: return
        mutateChat(chatId) { it.copy(messages = it.messages.filter { m -> m.id != msgId }) }
    }

    fun stop() {
        // Cancels and waits for the running job before clearing the flags, so a late delta cannot
        // arrive after isGenerating turns false.
        scope.launch {
            genJob?.cancelAndJoin()
            state.update { it.copy(isGenerating = false, streamingMessageId = null) }
        }
    }

    fun setAgentMode(on: Boolean) {
        // The flag is read by startGeneration to choose the agent path for later sends.
        val chatId = state.value.selectedChatId ?: return
        mutateChat(chatId) { it.copy(agentMode = on) }
    }

    fun updateSettings(f: (AppSettings) -> AppSettings) {
        // The new settings reach disk through the save collector like any other change.
        state.update { it.copy(settings = f(it.settings)) }
    }

    private fun startGeneration(chatId: String, modelID: String, provider: Provider) {
        // Builds the request from the chat's current messages, appends an empty assistant
        // placeholder, sets the generating flags, then launches runGeneration. Agent-mode chats
        // are routed to startAgentGeneration instead.
        val s = state.value
        val conv = s.conversations.firstOrNull { it.id == chatId } ?: return

        // The agent path builds its own request and placeholders, so the plain placeholder below
        // is not added.
        if (conv.agentMode) {
            startAgentGeneration(chatId, modelID, provider)
            return
        }

        val settings = s.settings

        // историю промптов обрезаем по настройке
        val outbound = mutableListOf<OutboundMessage>()
        val sys = settings.systemPrompt
        if (sys.isNotBlank()) {
            outbound.add(OutboundMessage(role = "system", content = sys))
        }
        val history = conv.messages.filter { it.error == null && it.content.isNotEmpty() }
        // A limit of 0 or less sends the full history. Example: with a limit of 10 and 15 usable
        // messages, only the last 10 go out. The system prompt is added before and never counts
        // toward the limit.
        val limited = if (settings.contextMessages > 0 && history.size > settings.contextMessages)
            history.takeLast(settings.contextMessages) else history
        for (m in limited) outbound.add(OutboundMessage(role = m.role.api, content = m.content))

        // History is filtered before the placeholder is added, and its content is empty, so it
        // never becomes part of the request.
        val assistant = ChatMessage(role = Role.ASSISTANT, content = "", modelID = modelID)
        val assistantId = assistant.id

        mutateChat(chatId) { it.copy(updatedAt = System.currentTimeMillis(), messages = it.messages + assistant) }
        state.update { it.copy(isGenerating = true, streamingMessageId = assistantId) }

        // The previous job is cancelled and joined first, so its cleanup clears the flags before
        // they are set again and genJob is the only job that writes to them.
        val prev = genJob
        prev?.cancel()
        genJob = scope.launch {
            prev?.join()
            state.update { it.copy(isGenerating = true, streamingMessageId = assistantId) }
            startGenerationRun(outbound, provider, modelID, settings, chatId, assistantId)
        }
    }

    private fun startAgentGeneration(chatId: String, modelID: String, provider: Provider) {
        // Агентский режим работает только с OpenAI-совместимыми провайдерами.
        if (provider.kind != ProviderKind.OPENAI) {
            // Non-OPENAI providers get an assistant message carrying an error and no request is
            // made. isGenerating is never set on this path.
            mutateChat(chatId) {
                it.copy(
                    messages = it.messages + ChatMessage(
                        role = Role.ASSISTANT, content = "", modelID = modelID,
                        error = "Агентский режим работает с OpenAI-совместимыми провайдерами (Strata, OpenRouter, OpenAI, Groq…). Провайдер «${provider.name}» — другой тип API."
                    )
                )
            }
            return
        }
        val s = state.value
        val conv = s.conversations.firstOrNull { it.id == chatId } ?: return
        val settings = s.settings

        val outbound = mutableListOf<OutboundMessage>()
        if (settings.systemPrompt.isNotBlank()) outbound.add(OutboundMessage("system", settings.systemPrompt))
        // The configured system prompt, if any, goes first, and the agent prompt built for the
        // working folder follows as a second system message.
        val workPath = AgentService.workDir(appContext, settings).absolutePath
        val sysPrompt = AgentService.systemPrompt(settings, workPath, appContext)
        outbound.add(OutboundMessage("system", sysPrompt))

        // Unlike the plain path, assistant steps with tool calls but empty text are kept, so
        // earlier tool rounds remain in context.
        val history = conv.messages.filter { it.error == null && (it.content.isNotEmpty() || !it.toolCalls.isNullOrEmpty()) }
        val limited = if (settings.contextMessages > 0 && history.size > settings.contextMessages)
            history.takeLast(settings.contextMessages) else history
        outbound.addAll(AgentService.buildOutbound(limited))

        // streamingMessageId is not set here; runAgentGeneration sets it for each step's
        // placeholder.
        state.update { it.copy(isGenerating = true) }
        val tools = AgentService.toolSpecs(appContext, settings)
        // The setting is clamped to 0..999 and 0 means no limit. Examples: -5 becomes 0 and then
        // unlimited, and 1500 becomes 999.
        val maxSteps = settings.agentMaxSteps.coerceIn(0, 999).let { if (it == 0) Int.MAX_VALUE else it }

        // Replaces any running generation, as startGeneration does.
        val prev = genJob
        prev?.cancel()
        genJob = scope.launch {
            prev?.join()
            state.update { it.copy(isGenerating = true) }
            runAgentGeneration(outbound, maxSteps, modelID, chatId, provider, settings, tools, settings)
        }
    }

    /** Обновить один вызов инструмента в сообщении по его индексу. */
    internal fun updateToolCall(chatId: String, msgId: String, index: Int, f: (ToolCall) -> ToolCall) {
        // Changes the call at index in the message's tool-call list. A message without calls or an
        // index past the end is left unchanged.
        updateMessage(chatId, msgId) { m ->
            val calls = m.toolCalls ?: return@updateMessage m
            if (index >= calls.size) return@updateMessage m
            val list = calls.toMutableList()
            list[index] = f(list[index])
            m.copy(toolCalls = list)
        }
    }

    /** Авто-генерация осмысленного названия чата по первым обменам — короткий
     *  одношаговый запрос тем же провайдером. Заменяет «интерим» (первые 42 симв.),
     *  если юзер не переименовал чат вручную. Ошибки молча игнорируются. */
    internal suspend fun generateTitle(
        chatId: String, provider: Provider, modelID: String,
        userText: String, assistantText: String, interim: String
    ) {
        // Each side of the exchange is cut to 600 characters to keep the title request short.
        val prompt = """
            Дай короткое имя (2-5 слов) для темы этой переписки. Ответь только именем, без кавычек и точки в конце.
            Пользователь: ${userText.take(600)}
            Ассистент: ${assistantText.take(600)}
        """.trimIndent()
        val raw = try {
            // Any failure, cancellation included, ends the call quietly and keeps the interim
            // title.
            ChatService.completeOneShot(provider, modelID, listOf(OutboundMessage("user", prompt)), 24)
        } catch (e: CancellationException) { return } catch (e: Exception) { return }
        // A null from sanitizeTitle also keeps the interim title.
        val title = ChatService.sanitizeTitle(raw) ?: return
        // Применяем только если юзер не переименовал чат вручную, пока шёл запрос.
        mutateChat(chatId) { c -> if (c.title == interim) c.copy(title = title) else c }
    }
}
