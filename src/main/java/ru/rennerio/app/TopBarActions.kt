/*
 * Adds the top bar's mode switch and settings button. The two ModePill toggles follow the current
 * chat's agentMode, and each calls AppStore.setAgentMode with its own value. The settings icon
 * only sets showSettings to true, leaving the display to whatever reads that state.
 */
package ru.rennerio.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.TopBarActions(
    chat: Conversation?,
    showSettings: MutableState<Boolean>,
) {
    // A null chat and a false agentMode both count as chat mode, so the Чат pill is selected when
    // there is no chat.
    val agent: Boolean = chat?.agentMode == true
    Row(
        modifier = Modifier.padding(end = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ModePill("\ud83d\udcac Чат", !agent) { AppStore.setAgentMode(false) }
        ModePill("\ud83e\udd16 Агент", agent) { AppStore.setAgentMode(true) }
    }
    IconButton(
        onClick = { showSettings.value = true },
    ) {
        Icon(Icons.Filled.Settings, contentDescription = null)
    }
}
