/*
 * Applies one streamed delta to a message by appending its content and reasoning text, then
 * passing any tool-call fragments to ChatService to merge into the accumulator.
 */
package ru.rennerio.app

import java.util.SortedMap

private suspend fun applyStreamDelta(
    delta: StreamDelta,
    chatId: String,
    msgId: String,
    acc: SortedMap<Int, ToolCall>
) {
    if (delta.content != null || delta.reasoning != null) {
        AppStore.updateMessage(chatId, msgId) { m ->
            m.copy(
                content = m.content + (delta.content ?: ""),
                reasoning = if (delta.reasoning != null) (m.reasoning ?: "") + delta.reasoning else m.reasoning
            )
        }
    }
    delta.toolCalls?.let { ChatService.mergeToolCallFragments(acc, it) }
}

/** Обработчик дельт одного шага агента: текст — в сообщение, фрагменты вызовов — в acc. */
internal fun streamDeltaHandler(
    chatId: String,
    msgId: String,
    acc: SortedMap<Int, ToolCall>
): suspend (StreamDelta) -> Unit = { applyStreamDelta(it, chatId, msgId, acc) }
