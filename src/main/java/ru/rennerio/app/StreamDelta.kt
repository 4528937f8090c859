/*
 * Carries one chunk of a streamed reply, where a null field means that part is absent from the
 * chunk.
 */
package ru.rennerio.app

data class StreamDelta(
    val content: String? = null,
    val reasoning: String? = null,
    val toolCalls: Map<Int, ToolCallFragment>? = null,
    val finishReason: String? = null,
)
