/*
 * The app's root: theme, a modal drawer with the chat list, the chat scaffold, the settings screen
 * while showSettings is set, the rename dialog for renameTarget, and the export launcher that writes
 * AppStore.exportMarkdown of exportPending to the file the user picks.
 */
package ru.rennerio.app

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext

@Composable
fun RenneRioApp() {
    RenneRioTheme {
        val st = AppStore.state.collectAsState()
        val context = LocalContext.current
        val clipboard = LocalClipboardManager.current
        val scope = rememberCoroutineScope()
        val drawerState = rememberDrawerState(DrawerValue.Closed)
        val showSettings = remember { mutableStateOf(false) }
        val renameTarget = remember { mutableStateOf<String?>(null) }
        val exportPending = remember { mutableStateOf<String?>(null) }
        val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/markdown")) { uri ->
            val md = exportPending.value?.let { AppStore.exportMarkdown(it) }
            exportPending.value = null
            if (uri != null && md != null) {
                context.contentResolver.openOutputStream(uri)?.use { it.write(md.toByteArray()) }
                context.toast("Чат экспортирован")
            }
        }
        val openLink: (String) -> Unit = { url ->
            runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                .onFailure { context.toast("Не удалось открыть ссылку") }
        }

        if (showSettings.value) {
            BackHandler { showSettings.value = false }
            SettingsScreen(st.value) { showSettings.value = false }
            return@RenneRioTheme
        }
        ModalNavigationDrawer(
            drawerState = drawerState,
            drawerContent = {
                ModalDrawerSheet(drawerContainerColor = LocalPalette.current.sidebarBg) {
                    DrawerSheetContent(scope, drawerState, st, exportLauncher, showSettings, renameTarget, exportPending)
                }
            },
        ) {
            val chat = st.value.selectedChat
            Scaffold(topBar = { ChatTopBar(chat ?: Conversation(), scope, drawerState, showSettings, st) }) { padding ->
                RenneRioAppScaffoldContent(chat, st, context, clipboard, openLink, showSettings)(padding)
            }
        }
        renameTarget.value?.let { id ->
            val title = remember(id) { mutableStateOf(st.value.conversations.firstOrNull { it.id == id }?.title.orEmpty()) }
            AlertDialog(
                onDismissRequest = { renameTarget.value = null },
                title = { Text("Переименовать чат") },
                text = { OutlinedTextField(title.value, { title.value = it }, singleLine = true) },
                confirmButton = {
                    TextButton(onClick = { AppStore.renameChat(id, title.value.trim()); renameTarget.value = null }) { Text("Сохранить") }
                },
                dismissButton = { TextButton(onClick = { renameTarget.value = null }) { Text("Отмена") } },
            )
        }
    }
}
