/*
 * Runs a multi-step tool-using chat turn against a provider and writes every intermediate state
 * into AppStore so the UI can follow it. Each step adds an empty assistant message, streams into
 * it, and gathers any tool calls. Those calls run one by one through AgentService, and the results
 * are appended as tool-role messages to the outbound transcript for the next step. Cancellation
 * and errors both end the loop without throwing, after which the generation flags are always
 * cleared. On the chat's first user turn, a title is requested once a final answer exists.
 */
package ru.rennerio.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.UUID
import kotlin.coroutines.coroutineContext

// Agent loop: stream → tool calls → execute → repeat until final text or step cap.
internal suspend fun CoroutineScope.runAgentGeneration(
    initialMessages: List<OutboundMessage>,
    agentSteps: Int,
    modelId: String,
    chatId: String,
    provider: Provider,
    settings: AppSettings,
    tools: List<JSONObject>,
    agentSettings: AppSettings,
) {
    val agentStartedAt = System.currentTimeMillis()
    // Set only when a step ends with no tool calls, so it stays empty after an error, a
    // cancellation or a step-cap run.
    var finalText = ""
    // Mutable copy that grows by one assistant turn plus its tool results per step, so later steps
    // see earlier tool output.
    val messages = initialMessages.toMutableList()
    var generationError: Exception? = null
    var cancelled = false
    // Assistant message to attach an error to when the run fails.
    var currentAssistantId: String? = null
    try {
        for (step in 0 until agentSteps) {
            coroutineContext.ensureActive()
            val newMessage = ChatMessage(
                role = Role.ASSISTANT,
                content = "",
                modelID = modelId
            )
            val assistantId = newMessage.id
            currentAssistantId = assistantId
            // Each step gets its own assistant message, so a three-step run leaves three assistant
            // entries in the chat.
            AppStore.mutateChat(chatId) { it.copy(messages = it.messages + newMessage, updatedAt = System.currentTimeMillis()) }
            AppStore.state.update { it.copy(streamingMessageId = assistantId) }

            // Filled through the delta handler while streaming; iteration follows the calls' Int
            // indexes.
            val toolCalls = sortedMapOf<Int, ToolCall>()
            ChatService.streamChat(
                provider = provider,
                model = modelId,
                messages = messages,
                temperature = settings.temperature,
                topP = settings.topP,
                maxTokens = settings.maxTokens,
                reasoningEffort = settings.reasoningEffort.apiValue,
                tools = tools,
                onDelta = streamDeltaHandler(chatId, assistantId, toolCalls)
            )
            // Calls without an id get "call_" plus the first 12 characters of a random UUID, so
            // each tool reply can reference a non-empty id.
            val calls = toolCalls.values.map {
                if (it.id.isNotEmpty()) it else it.copy(id = "call_" + UUID.randomUUID().toString().take(12))
            }
            // Text is read back from the store because streaming wrote it there, not into a local
            // variable.
            val assistantText = AppStore.state.value.conversations
                .firstOrNull { c -> c.id == chatId }?.messages?.firstOrNull { m -> m.id == assistantId }?.content ?: ""
            if (calls.isEmpty()) {
                // Final answer for this agent run.
                AppStore.updateMessage(chatId, assistantId) { msg ->
                    if (msg.content.isEmpty() && (msg.reasoning == null || msg.reasoning.isEmpty())) {
                        // Marked as an error only if both the content and the reasoning are empty.
                        msg.copy(error = "Пустой ответ")
                    } else msg
                }
                finalText = assistantText
                break
            }

            // Record tool calls on the assistant message.
            AppStore.updateMessage(chatId, assistantId) { it.copy(toolCalls = calls) }

            // Execute each call and build the tool-role follow-up messages.
            val toolResults = mutableListOf<Pair<String, String>>() // toolCallId to content
            for ((idx, call) in calls.withIndex()) {
                coroutineContext.ensureActive()
                AppStore.updateToolCall(chatId, assistantId, idx) { tc -> tc.copy(status = ToolStatus.RUNNING) }
                val callStart = System.currentTimeMillis()
                val (content, status) = try {
                    AgentService.execute(call, AppStore.appContext, agentSettings)
                } catch (e: kotlinx.coroutines.CancellationException) {
                    // Rethrown because CancellationException is itself an Exception and would
                    // otherwise be recorded as a failed tool. The call is marked stopped first, so
                    // it does not stay RUNNING.
                    AppStore.updateToolCall(chatId, assistantId, idx) { tc -> tc.copy(result = "Остановлено", status = ToolStatus.ERROR) }
                    throw e
                } catch (e: Exception) {
                    ("Инструмент упал: ${e.message}") to ToolStatus.ERROR
                }
                AppStore.updateToolCall(chatId, assistantId, idx) { tc ->
                    tc.copy(result = content, status = status, duration = (System.currentTimeMillis() - callStart) / 1000.0)
                }
                // Paired by call id so each tool message matches the id sent in the assistant
                // turn.
                toolResults.add(call.id to content)
            }

            // Append the assistant turn + tool results to the outbound transcript, loop again.
            messages.add(
                OutboundMessage(
                    role = "assistant",
                    content = assistantText,
                    toolCalls = calls.map { OutboundToolCall(it.id, it.name, it.arguments) }
                )
            )
            for ((id, content) in toolResults) {
                messages.add(OutboundMessage(role = "tool", content = content, toolCallID = id))
            }

            // Reached only when the last step still produced tool calls; with agentSteps = 3 this
            // fires at step 2, after its tools ran.
            if (step == agentSteps - 1) {
                val hit = "Достигнут лимит шагов агента ($agentSteps). Увеличьте лимит в Настройках → Агент или уточните задачу."
                AppStore.mutateChat(chatId) { chat ->
                    chat.copy(messages = chat.messages + ChatMessage(
                        role = Role.ASSISTANT, content = "",
                        modelID = modelId, error = hit
                    ))
                }
            }
        }
        DebugLog.dbg("agent: готово за ${String.format("%.2f", (System.currentTimeMillis() - agentStartedAt) / 1000.0)} с")
    }
    catch (_: kotlinx.coroutines.CancellationException) {
        // Swallowed so the cleanup below still runs and the function returns normally.
        cancelled = true
    } catch (e: Exception) { generationError = e }
    if (cancelled) DebugLog.dbg("agent: остановлено пользователем")
    if (generationError != null) {
        // Attach the error to the current assistant message while it is still empty;
        // otherwise append a separate error message.
        var attached = false
        if (currentAssistantId != null) {
            // The message is left unchanged once it has content or tool calls, so a true return
            // alone does not prove the error was attached.
            val updated = AppStore.updateMessage(chatId, currentAssistantId) { msg ->
                if (msg.content.isEmpty() && (msg.toolCalls == null || msg.toolCalls.isEmpty())) {
                    msg.copy(error = generationError.message ?: generationError.javaClass.simpleName)
                } else {
                    msg
                }
            }
            if (updated) {
                val currentChat = AppStore.state.value.conversations.firstOrNull { c -> c.id == chatId }
                // Re-reading the stored message confirms whether the error actually landed on it.
                if (currentChat?.messages?.firstOrNull { m -> m.id == currentAssistantId }?.error != null) {
                    attached = true
                }
            }
        }
        if (!attached) {
            AppStore.mutateChat(chatId) { chat ->
                chat.copy(messages = chat.messages + ChatMessage(
                    role = Role.ASSISTANT, content = "",
                    modelID = modelId,
                    error = generationError.message ?: generationError.javaClass.simpleName
                ))
            }
        }
    }
    // Runs on every outcome, including cancellation, so the chat timestamp and generating flags
    // are always reset.
    AppStore.mutateChat(chatId) { it.copy(updatedAt = System.currentTimeMillis()) }
    AppStore.state.update { it.copy(isGenerating = false, streamingMessageId = null) }
    // Stops here if the chat no longer exists in the state.
    val currentChat = AppStore.state.value.conversations.firstOrNull { it.id == chatId } ?: return

    val userCount = currentChat.messages.count { m -> m.role == Role.USER }
    val firstUser = currentChat.messages.firstOrNull { m -> m.role == Role.USER }
    // A userCount of 1 guarantees firstUser is non-null; later turns and empty answers skip title
    // generation.
    if (userCount == 1 && finalText.isNotEmpty()) {
        // Launched in AppStore.scope rather than the receiver scope.
        AppStore.scope.launch {
            AppStore.generateTitle(chatId, provider, modelId, firstUser!!.content, finalText, currentChat.title)
        }
    }
}
