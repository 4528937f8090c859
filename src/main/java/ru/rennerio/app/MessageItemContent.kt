/*
 * Renders one row of a lazy chat list as a MessageCard. For each index it takes the message from
 * items, derives streaming, last-assistant, generating and display settings from the current
 * AppState, and passes copy, edit, delete, regenerate and link callbacks.
 */
package ru.rennerio.app

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ClipboardManager

class MessageItemContent(
    private val items: List<ChatMessage>,
    private val lastAssistantId: String?,
    private val clipboard: ClipboardManager,
    private val context: Context,
    private val openLink: (String) -> Unit,
    private val stDelegate: State<AppState>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val message = items[index]
        // A message counts as streaming only while its id equals the state's streamingMessageId.
        val isStreaming = st.streamingMessageId == message.id
        val isLastAssistant = message.id == lastAssistantId
        val generating = st.isGenerating
        val fontSize = st.settings.fontSize.toFloat()
        val showReasoning = st.settings.showReasoning
        // Callbacks are remembered so MessageCard gets the same instances across recompositions;
        // copy and regenerate are rebuilt only when clipboard or context changes.
        val copy = remember(clipboard) { RenneRioAppClipboardCopier(clipboard) }
        val edit = remember { EditMessageAction }
        val delete = remember { DeleteMessageAction }
        val regenerate = remember(context) { RegenerateAction(context) }
        MessageCard(
            message = message,
            streaming = isStreaming,
            isLastAssistant = isLastAssistant,
            isGenerating = generating,
            fontSize = fontSize,
            showReasoning = showReasoning,
            onCopy = copy,
            onEdit = edit,
            onDelete = delete,
            onRegenerate = regenerate,
            onLink = openLink
        )
    }

    /**
     * Each access reads the State value afresh, so reads during composition see the latest
     * AppState.
     */
    private val st get() = stDelegate.value
}
