/*
 * Draws a menu icon button that opens the drawer. drawerState.open() suspends while the drawer
 * animates, so it is launched in the caller's scope rather than called from onClick.
 */
package ru.rennerio.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun DrawerMenuButton(
    scope: CoroutineScope,
    drawerState: DrawerState,
) {
    IconButton(
        onClick = {
            scope.launch { drawerState.open() }
        },
    ) {
        Icon(Icons.Filled.Menu, contentDescription = null)
    }
}
