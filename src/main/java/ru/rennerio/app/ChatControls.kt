/*
 * Small pieces of the chat screen: the toast helper, the empty-chat hero, the input bar, the model
 * chip, the mode pill, the settings switch row and the file-name cleaner used by export.
 */
package ru.rennerio.app

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

val Danger = Color(0xFFD93025)

fun Context.toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

/** Keeps letters, digits, spaces, dots, dashes and underscores; "a/b:c" becomes "a_b_c". */
fun sanitizeFileName(name: String): String =
    name.replace(Regex("[^\\p{L}\\p{N} ._-]"), "_").trim().take(60).ifEmpty { "chat" }

@Composable
internal fun EmptyChatHero(hasModels: Boolean, onSend: (String) -> Unit, onConfigure: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Чем могу помочь?", fontSize = 22.sp, style = MaterialTheme.typography.titleLarge)
        if (!hasModels) {
            Text("Нет доступных моделей", textAlign = TextAlign.Center)
            Button(onClick = onConfigure) { Text("Настроить провайдеров") }
        } else {
            listOf("Объясни, как работает HTTP", "Напиши стихотворение о море").forEach { s ->
                AssistChip(onClick = { onSend(s) }, label = { Text(s) })
            }
        }
    }
}

@Composable
internal fun InputBar(chat: Conversation?, state: AppState, onSend: (String) -> String?, onStop: () -> Unit) {
    var text by remember(chat?.id) { mutableStateOf("") }
    // onSend gives the refusal, if any; only a message that was taken leaves the field.
    val send = { if (onSend(text) == null) text = "" }
    Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            value = text,
            onValueChange = { text = it },
            placeholder = { Text(if (chat?.agentMode == true) "Задача для агента" else "Сообщение") },
            shape = RoundedCornerShape(20.dp),
            maxLines = 6,
            modifier = Modifier.weight(1f).onPreviewKeyEvent { e ->
                val enter = e.key == Key.Enter && e.type == KeyEventType.KeyDown && !e.isShiftPressed
                if (enter && state.settings.enterToSend) { send(); true } else false
            }
        )
        Spacer(Modifier.width(6.dp))
        if (state.isGenerating) IconButton(onClick = onStop) { Icon(Icons.Filled.Stop, "Стоп") }
        else IconButton(onClick = send) { Icon(Icons.Filled.Send, "Отправить") }
    }
}

@Composable
internal fun ModelChip(selectedChat: Conversation?, state: AppState, scope: CoroutineScope) {
    var open by remember { mutableStateOf(false) }
    val label = selectedChat?.modelID ?: if (state.modelsLoading.isNotEmpty()) "Загрузка моделей…" else "Модель не выбрана"
    // The menu shares the chip's Box, so it opens under the chip.
    Box {
        AssistChip(
            onClick = { open = true },
            label = { Text(label, maxLines = 1) },
            trailingIcon = { Icon(Icons.Filled.ArrowDropDown, null) }
        )
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            if (state.allModels.isEmpty()) DropdownMenuItem(text = { Text("Нет моделей") }, onClick = { open = false })
            state.allModels.forEach { m ->
                val provider = state.providers.firstOrNull { it.id == m.providerID }?.name.orEmpty()
                DropdownMenuItem(
                    text = { Text(m.id) },
                    trailingIcon = { Text(provider, fontSize = 11.sp) },
                    onClick = { open = false; selectedChat?.let { AppStore.setModel(m, it.id) } }
                )
            }
        }
    }
}

@Composable
internal fun ModePill(label: String, selected: Boolean, onClick: () -> Unit) {
    FilterChip(selected = selected, onClick = onClick, label = { Text(label, fontSize = 12.sp) })
}

@Composable
internal fun SwitchRow(title: String, subtitle: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, fontSize = 14.sp)
            Text(subtitle, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
        }
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
