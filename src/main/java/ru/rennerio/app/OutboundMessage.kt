package ru.rennerio.app

/** Сообщение, которое пойдёт в LLM (с поддержкой tool_calls + tool_result). */
data class OutboundMessage(
    val role: String,
    val content: String,
    val toolCalls: List<OutboundToolCall> = emptyList(),
    val toolCallID: String? = null,
)
