/*
 * Draws one conversation row in a lazy sidebar list and opens a per-row action menu. The row shows
 * the title, with a pin marker for pinned chats, and a one-line preview of the last message. Two
 * mutable states are shared by every row: menuFor holds the id of the chat whose menu is open, and
 * confirmDelete receives the id of a chat the user asked to delete. Selection is read from the
 * sidebar state, so the highlight follows selectedChatId.
 */
package ru.rennerio.app

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One instance serves every row, so its callbacks and states belong to the whole list and are not
 * per item.
 */
class SidebarItemContent(
    private val items: List<Conversation>,
    private val onOpenChat: (String) -> Unit,
    private val st: State<AppState>,
    private val menuFor: MutableState<String?>,
    private val onRename: (Conversation) -> Unit,
    private val onExport: (Conversation) -> Unit,
    private val confirmDelete: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be a valid position in items, otherwise the lookup throws.
        val c = items[index]
        // Reading st.value during composition makes the row recompose when the selected chat
        // changes.
        val selected = c.id == st.value.selectedChatId
        Box(contentAlignment = Alignment.TopStart) {
            Column(
                modifier = Modifier.fillMaxWidth()
                    .combinedClickable(
                        onClick = { onOpenChat(c.id) },
                        onLongClick = { menuFor.value = c.id },
                    )
                    .background(
                        if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.12f) else Color.Transparent,
                        RoundedCornerShape(10.dp),
                    )
                    .padding(horizontal = 10.dp, vertical = 9.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    (if (c.pinned) "📌 " else "") + c.title,
                    color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(2.dp))
                // Preview of the last message that has no error
                val preview = c.messages.lastOrNull { m -> m.error == null }
                    ?.content?.replace("\n", " ")?.take(80)?.ifEmpty { "Пусто" } ?: "Пусто"
                // Falls back to "Пусто" when no error-free message exists and also when its
                // content is empty. For example, "Hi\nthere" shows as "Hi there", and a
                // 200-character message is cut to 80 characters before ellipsis applies.
                Text(
                    preview,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Because menuFor is one shared value, at most one row's menu is open at a time, and
            // dismissing clears it for all rows.
            DropdownMenu(
                expanded = menuFor.value == c.id,
                onDismissRequest = { menuFor.value = null },
            ) {
                DropdownMenuItem(
                    text = { Text("✏ Переименовать") },
                    onClick = { menuFor.value = null; onRename(c) },
                )
                DropdownMenuItem(text = { PinMenuLabel(c) }, onClick = pinMenuAction(c, menuFor))
                DropdownMenuItem(
                    text = { Text("📤 Экспортировать") },
                    onClick = { menuFor.value = null; onExport(c) },
                )
                DropdownMenuItem(
                    text = {
                        Text(
                            "🗑 Удалить чат",
                            color = MaterialTheme.colorScheme.error,
                        )
                    },
                    onClick = { menuFor.value = null; confirmDelete.value = c.id },
                )
            }
        }
    }
}
