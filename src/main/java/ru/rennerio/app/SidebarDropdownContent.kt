/*
 * Fills a sidebar chat's dropdown with rename, pin, export and, after a divider, delete
 * entries. Each click handler is built inside remember by a helper that gets the chat and the
 * shared menuFor state (delete also gets confirmDelete), so handlers are rebuilt only when their
 * remember keys change.
 */
package ru.rennerio.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Context menu items for a chat entry in the sidebar.
@Composable
private fun ColumnScope.SidebarDropdownContent(
    onRename: (String) -> Unit,
    chat: Conversation,
    onExport: (String) -> Unit,
    menuFor: MutableState<String?>,
    confirmDelete: MutableState<String?>,
) {
        // The helper runs during composition, not on click; the () -> Unit it returns becomes
        // onClick.
        DropdownMenuItem(text = { Text("Переименовать") }, onClick = remember(onRename, chat) {
        renameMenuAction(onRename, chat, menuFor)
    })
        DropdownMenuItem(text = { PinMenuLabel(chat) }, onClick = remember(chat) {
        pinMenuAction(chat, menuFor)
    })
        DropdownMenuItem(text = { Text("Экспорт в .txt") }, onClick = remember(onExport, chat) {
        exportMenuAction(onExport, chat, menuFor)
    })
        HorizontalDivider()
        DropdownMenuItem(text = { Text("Удалить", color = Danger) }, onClick = remember(chat) {
        deleteMenuAction(chat, menuFor, confirmDelete)
    })
}
