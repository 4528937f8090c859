/*
 * The drawer's chat list: a header with close, a new-chat button, the chats sorted pinned first and
 * then newest, a settings entry, and the delete confirmation that confirmDelete opens. Also holds
 * the menu helpers that SidebarDropdownContent builds its click handlers from.
 */
package ru.rennerio.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun SidebarContent(
    onClose: () -> Unit,
    onNew: () -> Unit,
    onSettings: () -> Unit,
    onRename: (String) -> Unit,
    onExport: (String) -> Unit,
) {
    val st = AppStore.state.collectAsState()
    val menuFor = remember { mutableStateOf<String?>(null) }
    val confirmDelete = remember { mutableStateOf<String?>(null) }
    val items = st.value.conversations.sortedWith(pinnedFirstComparator.thenByUpdatedAtDescending())
    val row = SidebarItemContent(
        items, { id -> AppStore.selectChat(id); onClose() }, st, menuFor,
        { onRename(it.id) }, { onExport(it.id) }, confirmDelete,
    )
    Column(Modifier.fillMaxHeight().background(LocalPalette.current.sidebarBg).padding(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Чаты", fontSize = 18.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            IconButton(onClick = onClose) { Icon(Icons.Filled.Close, "Закрыть") }
        }
        Button(onClick = onNew, modifier = Modifier.fillMaxWidth()) {
            Icon(Icons.Filled.Add, null); Text("Новый чат")
        }
        LazyColumn(Modifier.weight(1f).padding(vertical = 8.dp)) {
            items(items.size, { items[it].id }, SidebarItemsContentType(NullContentType, items)) { row(this, it) }
        }
        TextButton(onClick = onSettings) { Icon(Icons.Filled.Settings, null); Text("Настройки") }
    }
    confirmDelete.value?.let { id ->
        AlertDialog(
            onDismissRequest = { confirmDelete.value = null },
            title = { Text("Удалить чат?") },
            text = { Text(st.value.conversations.firstOrNull { it.id == id }?.title.orEmpty()) },
            confirmButton = {
                TextButton(onClick = { AppStore.deleteChat(id); confirmDelete.value = null }) { Text("Удалить", color = Danger) }
            },
            dismissButton = { TextButton(onClick = { confirmDelete.value = null }) { Text("Отмена") } },
        )
    }
}

/** The pin entry's text, which follows the chat's pinned flag. */
@Composable
internal fun PinMenuLabel(chat: Conversation) {
    Text(if (chat.pinned) "📌 Открепить" else "📌 Закрепить")
}

internal fun renameMenuAction(onRename: (String) -> Unit, chat: Conversation, menuFor: MutableState<String?>): () -> Unit =
    { menuFor.value = null; onRename(chat.id) }

/** The entry under PinMenuLabel: pins or unpins the chat. */
internal fun pinMenuAction(chat: Conversation, menuFor: MutableState<String?>): () -> Unit =
    { menuFor.value = null; AppStore.togglePin(chat.id) }

internal fun exportMenuAction(onExport: (String) -> Unit, chat: Conversation, menuFor: MutableState<String?>): () -> Unit =
    { menuFor.value = null; onExport(chat.id) }

internal fun deleteMenuAction(chat: Conversation, menuFor: MutableState<String?>, confirmDelete: MutableState<String?>): () -> Unit =
    { menuFor.value = null; confirmDelete.value = chat.id }
