/*
 * Shows the current chat's title on a single ellipsized line in medium 16sp text, or HelpChat when
 * no chat is selected.
 */
package ru.rennerio.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

@Composable
internal fun ChatTitleText(
    chat: Conversation?,
) {
    Text(
        text = chat?.title ?: "HelpChat",
        fontSize = 16.sp,
        fontWeight = FontWeight.Medium,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}
