/*
 * Renders the body of a chat screen: a message list that fills the height left above an input bar,
 * with an empty-state hero drawn when the chat has no messages. The class holds the conversation,
 * app state and callbacks, and invoking it with the scaffold padding builds the column. A shared
 * follow flag decides whether the list sticks to the bottom. User scrolling updates it, and the
 * effects scroll to the last item while it is set. Sends from the hero or the input bar turn
 * following back on and pass any error returned by AppStore.send to toast.
 */
package ru.rennerio.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.unit.dp

internal class RenneRioAppScaffoldContent(
    private val chat: Conversation?,
    private val st: State<AppState>,
    private val context: Context,
    private val clipboard: ClipboardManager,
    private val openLink: (String) -> Unit,
    private val showSettings: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .imePadding()
        ) {
            val listState = rememberLazyListState()
            val msgs = chat?.messages ?: emptyList()
            val lastAssistantId = msgs.lastOrNull { it.role == Role.ASSISTANT }?.id
            // Keyed by chat id, so switching to another conversation recreates the flag as true.
            var follow by remember(chat?.id) { mutableStateOf(true) }

            // Ручная прокрутка: следуем, только если список остался внизу
            LaunchedEffect(listState) {
                // Only user-driven scroll activity changes follow. Dragging up away from the end
                // sets it false, and reaching the end sets it true again.
                snapshotFlow { listState.isScrollInProgress to listState.canScrollForward }
                    .collect { (scrolling, canScrollForward) ->
                        if (scrolling) follow = !canScrollForward
                    }
            }
            // Новые сообщения: сразу вниз, если следуем
            LaunchedEffect(chat?.id, msgs.size, msgs.lastOrNull()?.content?.length?.div(96)) {
                // The keys include the last message's length divided by 96. The effect reruns on a
                // new message, or when the text crosses a 96-character step: 95 to 96 triggers it,
                // but 100 to 150 stays in step 1.
                if (msgs.isNotEmpty() && follow) {
                    // The large offset makes the list show the bottom of a tall last item rather
                    // than its top.
                    listState.scrollToItem(msgs.lastIndex, Int.MAX_VALUE / 2)
                }
            }
            // Streaming follow: поддерживаем прилипание к низу
            val isGen = st.value.isGenerating
            LaunchedEffect(isGen, follow, chat?.id) {
                // This loop reads st.value afresh on each pass and ends once generation stops or
                // follow turns false. It uses the laid-out item count rather than msgs.
                while (st.value.isGenerating && follow) {
                    val count = listState.layoutInfo.totalItemsCount
                    if (count > 0) listState.scrollToItem(count - 1, Int.MAX_VALUE / 2)
                    // Suspends until the next frame, so the list is pinned once per frame instead
                    // of busy-looping.
                    withFrameNanos { }
                }
            }

            Box(Modifier.weight(1f)) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    // Keying by message id keeps each bubble's state attached to its message as
                    // the list changes.
                    items(msgs.size, ItemKeyMapper({ it.id }, msgs), ItemContentTypeMapper(NullContentType, msgs)) {
                        MessageItemContent(msgs, lastAssistantId, clipboard, context, openLink, st)(this, it)
                    }
                }
                // The hero shares the Box with the LazyColumn, which is empty in this case; it is
                // drawn over the list so its chips get the clicks.
                if (msgs.isEmpty()) EmptyChatHero(st.value.allModels.isNotEmpty(), onSend = {
                    follow = true; AppStore.send(it)?.let { e -> context.toast(e) }
                }, onConfigure = { showSettings.value = true })
            }
            InputBar(
                chat = chat,
                state = st.value,
                onSend = {
                    follow = true
                    AppStore.send(it)?.also { e -> context.toast(e) }
                },
                onStop = { AppStore.stop() }
            )
        }
    }
}
