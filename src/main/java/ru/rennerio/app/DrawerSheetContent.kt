/*
 * Builds the drawer's sidebar by wiring SidebarContent's callbacks to drawer and dialog state that
 * the caller owns. Close, new chat and settings each launch drawerState.close() in the given
 * scope, because closing is a suspend call that animates. Rename and export only set shared state
 * and leave the drawer open. Export stores the chat id in exportPending before it starts the save
 * picker, so the id is already set when a Uri comes back.
 */
package ru.rennerio.app

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.DrawerSheetContent(
    scope: CoroutineScope,
    drawerState: DrawerState,
    st: State<AppState>,
    exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    showSettings: MutableState<Boolean>,
    renameTarget: MutableState<String?>,
    exportPending: MutableState<String?>,
) {
    val onClose: () -> Unit = {
        scope.launch { drawerState.close() }
    }
    // AppStore.newChat runs directly in the click; only the drawer close is launched as a
    // coroutine.
    val onNew: () -> Unit = {
        AppStore.newChat()
        scope.launch { drawerState.close() }
    }
    val onSettings: () -> Unit = {
        showSettings.value = true
        scope.launch { drawerState.close() }
    }
    // Only records which chat to rename; the drawer stays open.
    val onRename: (String) -> Unit = { conversationId -> renameTarget.value = conversationId }
    // Remembers which chat is being exported and asks the user where to save it as Markdown.
    val onExport: (String) -> Unit = { conversationId ->
        val conversation = st.value.conversations.firstOrNull {
            it.id == conversationId
        }
        exportPending.value = conversationId
        exportLauncher.launch("${sanitizeFileName(conversation?.title ?: "chat")}.md")
    }
    SidebarContent(
        onClose = onClose,
        onNew = onNew,
        onSettings = onSettings,
        onRename = onRename,
        onExport = onExport,
    )
}
