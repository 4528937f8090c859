/*
 * Renders one chat message: a right-aligned user bubble that can be edited in place, or a
 * left-aligned assistant card with reasoning, markdown content, tool calls, an error line, sources
 * and speed statistics. MessageCard picks between the two by role. Every action goes out through
 * the caller's callbacks. The composables here keep only per-message UI state, such as the edit
 * draft, the copied flag and which sections are expanded, and all of it is remembered under
 * message.id. The streaming flag hides the actions that only make sense on a finished message, and
 * ToolCallRow and IconTextButton are the shared building blocks.
 */
package ru.rennerio.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun MessageCard(
    message: ChatMessage,
    streaming: Boolean,
    isLastAssistant: Boolean,
    isGenerating: Boolean,
    fontSize: Float,
    showReasoning: Boolean,
    onCopy: (String) -> Unit,
    onEdit: (String, String, Boolean) -> Unit,
    onDelete: (String) -> Unit,
    onRegenerate: () -> Unit,
    onLink: (String) -> Unit,
) {
    // Only Role.USER gets the bubble; any other role falls through to the assistant card. The edit
    // callback is passed only to the bubble, so assistant messages cannot be edited here.
    if (message.role == Role.USER) {
        UserBubble(message, streaming, fontSize, onCopy, onEdit, onDelete)
    } else {
        AssistantCard(message, streaming, isLastAssistant, isGenerating, fontSize, showReasoning,
            onCopy, onDelete, onRegenerate, onLink)
    }
}

@Composable
private fun UserBubble(
    message: ChatMessage, streaming: Boolean, fontSize: Float,
    onCopy: (String) -> Unit, onEdit: (String, String, Boolean) -> Unit, onDelete: (String) -> Unit,
) {
    val pal = LocalPalette.current
    // Both values are keyed on message.id, so they reset when this slot starts showing a different
    // message. The draft is taken from the content present at that moment; later content changes
    // under the same id do not refresh it.
    var editing by remember(message.id) { mutableStateOf(false) }
    var draft by remember(message.id) { mutableStateOf(message.content) }
    // CenterEnd pushes the bubble to the right edge, and the column below caps it at 340dp so long
    // text wraps instead of spanning the row.
    Box(Modifier.fillMaxWidth().padding(vertical = 4.dp), contentAlignment = Alignment.CenterEnd) {
        Column(
            modifier = Modifier
                .widthIn(max = 340.dp)
                .background(pal.userBubble, RoundedCornerShape(18.dp))
                .padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalAlignment = Alignment.End,
        ) {
            // While editing, the text field replaces the message text and the action row, so copy
            // and delete are not reachable until the editor closes.
            if (editing) {
                BasicTextField(
                    value = draft, onValueChange = { draft = it },
                    textStyle = TextStyle(color = MaterialTheme.colorScheme.onSurface, fontSize = fontSize.sp),
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 80.dp, max = 240.dp)
                        .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(10.dp))
                        .padding(10.dp),
                )
                Spacer(Modifier.height(4.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Cancel only closes the editor and leaves draft as it is. Reopening the
                    // editor therefore shows the unsaved text, not the current content.
                    TextButton(onClick = { editing = false }) { Text("Отмена") }
                    // Both save buttons pass the id and the draft. Only the third argument
                    // differs: false here and true on the next button. What that flag triggers is
                    // up to the caller.
                    TextButton(onClick = { onEdit(message.id, draft, false); editing = false }) { Text("Сохранить") }
                    TextButton(onClick = { onEdit(message.id, draft, true); editing = false }) {
                        Text("Сохранить и заново", color = pal.accent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            } else {
                Text(
                    text = message.content,
                    fontSize = fontSize.sp,
                    color = MaterialTheme.colorScheme.onSurface,
                    textAlign = TextAlign.End,
                )
                // None of the actions are offered while the message is still streaming.
                if (!streaming) {
                    Row(horizontalArrangement = Arrangement.spacedBy(2.dp), modifier = Modifier.padding(top = 2.dp)) {
                        IconTextButton(Icons.Outlined.ContentCopy, "Копировать") { onCopy(message.content) }
                        IconTextButton(Icons.Outlined.Edit, "Редактировать") { editing = true }
                        IconTextButton(Icons.Outlined.Delete, "Удалить сообщение") { onDelete(message.id) }
                    }
                }
            }
        }
    }
}

@Composable
private fun AssistantCard(
    message: ChatMessage,
    streaming: Boolean,
    isLastAssistant: Boolean,
    isGenerating: Boolean,
    fontSize: Float,
    showReasoning: Boolean,
    onCopy: (String) -> Unit,
    onDelete: (String) -> Unit,
    onRegenerate: () -> Unit,
    onLink: (String) -> Unit,
) {
    val pal = LocalPalette.current
    // After the first copy, copied swaps the icon to a check mark. Because it is keyed on
    // message.id, it returns to false only when the card shows another message.
    var copied by remember(message.id) { mutableStateOf(false) }
    var expandedReasoning by remember(message.id) { mutableStateOf(false) }
    // Holds the ids of the tool calls whose details are open. Toggling assigns a new set rather
    // than changing this one, which is what makes the state change and triggers recomposition.
    var expandedTools by remember(message.id) { mutableStateOf(setOf<String>()) }

    // BoxWithConstraints supplies maxWidth to the card. For example, a 400dp-wide row caps the
    // card at 376dp, which is 94%.
    BoxWithConstraints(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = maxWidth * 0.94f)
                .background(pal.assistantCard, RoundedCornerShape(16.dp))
                .padding(14.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Text("🤖", fontSize = 12.sp)
                // The model label appears only when modelID is set. It is kept to one line and at
                // most 140dp, so a long id is ellipsized instead of pushing the buttons off the
                // row.
                message.modelID?.let {
                    Text(
                        "  $it",
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.widthIn(max = 140.dp),
                    )
                }
                Spacer(Modifier.width(6.dp))
                IconTextButton(
                    if (copied) Icons.Outlined.Check else Icons.Outlined.ContentCopy,
                    "Копировать сообщение",
                ) { onCopy(message.content); copied = true }
                // Regenerate appears only on the newest assistant message and only while nothing
                // is being generated.
                if (isLastAssistant && !isGenerating) {
                    IconTextButton(Icons.Outlined.Refresh, "Сгенерировать заново") { onRegenerate() }
                }
                // Delete is hidden while streaming, but copy stays available and copies whatever
                // content has arrived so far.
                if (!streaming) {
                    IconTextButton(Icons.Outlined.Delete, "Удалить сообщение") { onDelete(message.id) }
                }
            }

            // Reading reasoning into a local lets the null-or-blank check on the next line
            // smart-cast it to non-null inside the block.
            val reasoning = message.reasoning
            // The reasoning section needs both the showReasoning setting and non-blank text.
            // Whitespace-only reasoning shows no toggle at all.
            if (showReasoning && !reasoning.isNullOrBlank()) {
                TextButton(
                    onClick = { expandedReasoning = !expandedReasoning },
                    contentPadding = PaddingValues(horizontal = 0.dp, vertical = 4.dp),
                ) {
                    Text(
                        "🧠 Размышления ${if (expandedReasoning) "▾" else "▸"}",
                        color = pal.accent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                    )
                }
                if (expandedReasoning) {
                    val reasoningColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
                    // The styled text is rebuilt when the reasoning text, its color, the palette
                    // or the font size changes. Its sizes come from fontSize: at 16, body text is
                    // 15sp and code is 14sp.
                    val annotated = remember(reasoning, reasoningColor, pal, fontSize) {
                        MarkdownInline.annotated(
                            reasoning,
                            reasoningColor,
                            pal.inlineCodeBg, pal.inlineCodeText,
                            pal.accent,
                            (fontSize - 1).sp, (fontSize - 2).sp,
                        )
                    }
                    LinkableText(
                        annotated,
                        onLink,
                        modifier = Modifier.padding(bottom = 6.dp),
                    )
                }
            }

            // Non-empty content is rendered as markdown blocks, with copy requests from inside
            // them routed to onCopy. Empty content shows the placeholder only while streaming with
            // no error; otherwise nothing is drawn here.
            if (message.content.isNotEmpty()) {
                MarkdownBlocks(message.content, fontSize, onLink, { onCopy(it) })
            } else if (message.error == null && streaming) {
                Text(
                    "Думаю…",
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f),
                    fontSize = 12.sp,
                    modifier = Modifier.padding(vertical = 4.dp),
                )
            }

            // A null toolCalls list draws no rows. Each row's expanded state is looked up by call
            // id in expandedTools.
            message.toolCalls?.forEach { call ->
                ToolCallRow(
                    call = call,
                    expanded = expandedTools.contains(call.id),
                    onClick = {
                        expandedTools = if (expandedTools.contains(call.id)) {
                            expandedTools - call.id
                        } else expandedTools + call.id
                    },
                )
            }

            // The error line is drawn after the tool calls and uses a fixed color rather than a
            // palette color.
            message.error?.let {
                Text(
                    "⚠️ $it",
                    color = Color(0xFFFF9F0A),
                    fontSize = 12.sp,
                    modifier = Modifier.padding(vertical = 4.dp),
                )
            }

            // The header shows the number of sources. The emptiness check above is why the list is
            // non-null asserted here and in the loop below.
            if (!message.sources.isNullOrEmpty()) {
                Text(
                    "🌐 Источники (${message.sources!!.size}):",
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                    fontSize = 11.sp,
                    modifier = Modifier.padding(top = 6.dp),
                )
                // Each source is listed by its title, and tapping a title hands its url to onLink.
                message.sources!!.forEach { s ->
                    Text(
                        s.title,
                        color = pal.accent,
                        fontSize = 11.sp,
                        modifier = Modifier
                            .padding(start = 4.dp, top = 1.dp)
                            .clickable { onLink(s.url) },
                    )
                }
            }

            val toks = message.tokPerSec
            val dur = message.duration
            // The stats line waits until streaming ends and needs both values. The token count is
            // rate times duration, truncated: 42.6 tok/s × 3.5 s = 149.1 gives "43 … · 3.5 … · 149
            // …".
            if (toks != null && dur != null && !streaming) {
                val tokens = (toks * dur).toInt()
                Text(
                    "%.0f ток/с · %.1f с · %d ток.".format(toks, dur, tokens),
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f),
                    fontSize = 10.sp,
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
        }
    }
}

@Composable
private fun ToolCallRow(call: ToolCall, expanded: Boolean, onClick: () -> Unit) {
    // Maps known tool names to an emoji; any other name gets the generic fallback.
    val icon = when (call.name) {
        "read_file" -> "📖"; "write_file" -> "✍️"; "list_dir" -> "📁"
        "file_info" -> "ℹ️"; "delete_file" -> "🗑"; "make_dir" -> "📂"
        "copy_file" -> "📄"; "move_file" -> "📦"
        "shell" -> "💻"; "vibrate" -> "📳"; "torch" -> "🔦"
        "clipboard_get", "clipboard_set" -> "📋"; "device_info" -> "📱"
        "speak" -> "🗣"; "notify" -> "🔔"; "open_app" -> "🚀"
        "open_url" -> "🔗"; "open_settings" -> "⚙️"; "share" -> "📤"
        "list_apps" -> "📚"
        "web_search" -> "🔎"; "web_fetch" -> "🌐"
        else -> "🔧"
    }
    // Each ToolStatus value has its own marker, and the marker is appended to the end of the
    // summary line.
    val statusIcon = when (call.status) {
        ToolStatus.RUNNING -> "⏳"; ToolStatus.OK -> "✅"; ToolStatus.ERROR -> "⚠️"
    }
    // Single-line preview of the arguments, cut to 90 characters
    val args = call.arguments.replace("\n", " ").let { if (it.length > 90) it.take(90) + "…" else it }
    // The whole column, summary and details alike, is one click target, and tapping it toggles
    // this call's id in the card's expanded set.
    Column(modifier = Modifier.padding(vertical = 1.dp).clickable(onClick = onClick)) {
        Text(
            "${if (expanded) "▾" else "▸"} $icon ${call.name} · $args  $statusIcon",
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f),
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace,
        )
        if (expanded) {
            // When expanded, the arguments are shown in full, without the 90-character cut and
            // with their line breaks kept.
            Text(
                "аргументы: ${call.arguments}",
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f),
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace,
                modifier = Modifier.padding(start = 8.dp, top = 2.dp),
            )
            // A null or empty result shows nothing; a longer result is cut to its first 4000
            // characters.
            call.result?.takeIf { it.isNotEmpty() }?.let {
                Text(
                    it.take(4000),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace,
                    modifier = Modifier.padding(start = 8.dp, top = 2.dp),
                )
            }
        }
    }
}

/**
 * Draws an icon-only button with a 28dp touch area and a 16dp dimmed icon. The tip text is used as
 * the icon's content description and is never shown on screen.
 */
@Composable
fun IconTextButton(icon: ImageVector, tip: String, onClick: () -> Unit) {
    IconButton(onClick = onClick, modifier = Modifier.size(28.dp)) {
        Icon(icon, contentDescription = tip, tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f),
            modifier = Modifier.size(16.dp))
    }
}
