/*
 * Streams a model reply into an existing assistant message, then records the outcome in AppStore.
 * Each delta appends content and reasoning to that message. Afterwards an empty reply gets an
 * error and timing stats are stored. A failure other than cancellation sets the exception text
 * only when no content arrived. Finally the chat's timestamp is updated, the generating flag is
 * cleared, and after the first successful exchange a title is generated in the background.
 */
package ru.rennerio.app

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Выполняет стриминг ответа модели и фиксирует результат в [AppStore].
 */
internal suspend fun startGenerationRun(
    outbound: List<OutboundMessage>,
    provider: Provider,
    model: String,
    cfg: AppSettings,
    convId: String,
    asstId: String,
) {
    val t0 = System.currentTimeMillis()
    var count = 0
    // Каждый запуск получает собственную копию истории.
    val history = outbound.toMutableList()
    try {
        DebugLog.dbg("gen: запрос модели (сообщений: ${history.size})")
        val tBeforeStream = System.currentTimeMillis()
        ChatService.streamChat(provider, model, history,
            cfg.temperature,
            cfg.topP,
            cfg.maxTokens,
            cfg.reasoningEffort.apiValue) { delta ->
            if (count == 0) {
                // count is zero only before the first delta, so the first-chunk latency is logged
                // once.
                DebugLog.dbg(
                    "gen: первый чанк через ${(System.currentTimeMillis() - tBeforeStream) / 1000.0} с"
                )
            }
            // Null content adds nothing, and reasoning stays null until a delta carries some.
            AppStore.updateMessage(convId, asstId) {
                it.copy(
                    content = it.content + (delta.content ?: ""),
                    reasoning = if (delta.reasoning != null) (it.reasoning ?: "") + delta.reasoning else it.reasoning,
                )
            }
            count++
        }
        val wallSec = (System.currentTimeMillis() - t0) / 1000.0
        DebugLog.dbg(String.format("gen: готово за %.2f с (чанков: %d)", wallSec, count))
        AppStore.updateMessage(convId, asstId) { msg ->
            val withErr =
                if (msg.content.isEmpty() && msg.reasoning.isNullOrEmpty())
                    msg.copy(error = "Пустой ответ")
                else msg
            // The rate counts chunks, not tokens: 40 chunks in 2.0 s store 20.0, and runs up to
            // 0.5 s store neither field.
            if (wallSec > 0.5) {
                withErr.copy(tokPerSec = count / wallSec, duration = wallSec)
            } else {
                withErr
            }
        }
    } catch (e: CancellationException) {
        // Стоп пользователем — сообщение остаётся как есть.
    } catch (e: Exception) {
        AppStore.updateMessage(convId, asstId) { msg ->
            if (msg.content.isEmpty()) msg.copy(error = e.message ?: e.javaClass.simpleName) else msg
        }
    }
    AppStore.mutateChat(convId) { it.copy(updatedAt = System.currentTimeMillis()) }
    AppStore.state.update { it.copy(isGenerating = false, streamingMessageId = null) }
    // Автоназвание первого ответа.
    val conv = AppStore.state.value.conversations.find { it.id == convId }
    val asst = conv?.messages?.find { it.id == asstId }
    // Exactly one user message marks the first exchange, and failed or empty replies get no title.
    if (conv != null && conv.messages.count { it.role == Role.USER } == 1 &&
        asst != null && asst.error == null && asst.content.isNotEmpty()
    ) {
        val firstUser = conv.messages.first { it.role == Role.USER }.content
        val defaultTitle = conv.title
        // This runs in AppStore.scope, so this function returns without waiting for the title.
        AppStore.scope.launch {
            AppStore.generateTitle(convId, provider, model, firstUser, asst.content, defaultTitle)
        }
    }
}
