/*
 * When sticking is on and messages exist, jumps to the last message. The large offset pushes the
 * view as far down within it as the list allows.
 */
package ru.rennerio.app

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

suspend fun scrollToLastMessage(messages: List<ChatMessage>, listState: LazyListState, stickToBottom: MutableState<Boolean>) {
    if (stickToBottom.value && messages.isNotEmpty()) {
        listState.scrollToItem(messages.size - 1, 1000000)
    }
}
