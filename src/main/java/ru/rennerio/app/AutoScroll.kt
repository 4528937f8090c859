/*
 * While a reply is generating and the list sticks to the bottom, scrolls to the newest message
 * once per frame until the calling coroutine is cancelled.
 */
package ru.rennerio.app

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

suspend fun CoroutineScope.autoScroll(listState: LazyListState, st: State<AppState>, stickToBottom: MutableState<Boolean>) {
    // Both flags are checked only on entry. Later changes to them do not end the loop.
    if (!st.value.isGenerating || !stickToBottom.value) return
    while (isActive) {
        withFrameNanos { }
        // The count is read from AppStore on every frame, so messages added during generation are
        // followed.
        val chat = AppStore.state.value.selectedChat
        val count = chat?.messages?.size ?: 0
        if (count > 0) {
            listState.scrollToItem(count - 1, 1000000)
        }
    }
}
