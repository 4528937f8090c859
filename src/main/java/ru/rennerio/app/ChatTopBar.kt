/*
 * Builds the header of a chat screen as a column. At the top is an app bar whose title, navigation
 * icon and actions come from other composables. Below it is a centred row holding the model chip,
 * then a thin divider. The chat, scope and drawer state are passed straight to those children, and
 * the settings flag goes to the actions as a MutableState.
 */
package ru.rennerio.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DrawerState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * Reading st.value in the body ties this whole header's recomposition to changes in AppState.
 */
@Composable
fun ChatTopBar(chat: Conversation, scope: CoroutineScope, drawerState: DrawerState, showSettings: MutableState<Boolean>, st: State<AppState>) {
    // The surface background matches the app bar's container colour, so the bar and the chip row
    // read as one band.
    Column(
        modifier = Modifier.background(MaterialTheme.colorScheme.surface),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        TopAppBar(
            title = { ChatTitleText(chat = chat) },
            navigationIcon = { DrawerMenuButton(scope, drawerState) },
            actions = { TopBarActions(chat, showSettings) },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = MaterialTheme.colorScheme.surface,
                titleContentColor = MaterialTheme.colorScheme.onSurface
            ),
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 12.dp, top = 0.dp, end = 12.dp, bottom = 8.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            // The chip gets the AppState value read at this recomposition, not the State holder.
            ModelChip(selectedChat = chat, state = st.value, scope = scope)
        }
        // Lowering the alpha to 0.6 makes the outline colour fainter as a separator.
        HorizontalDivider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.6f))
    }
}
