/*
 * Keeps the stick-to-bottom flag in step with scrolling. Only while a scroll is in progress, the
 * flag becomes true exactly when the list can no longer scroll forward, meaning the end is
 * reached. Once scrolling stops, the flag keeps its last value.
 */
package ru.rennerio.app

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.distinctUntilChanged

suspend fun syncStickToBottom(listState: LazyListState, stickToBottom: MutableState<Boolean>) {
    snapshotFlow { listState.isScrollInProgress to listState.canScrollForward }
        .distinctUntilChanged()
        .collect { (inProgress, canScrollForward) ->
            if (inProgress) stickToBottom.value = !canScrollForward
        }
}
