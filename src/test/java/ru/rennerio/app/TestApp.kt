/*
 * Test helpers: fresh data files under filesDir/data and a fresh AppStore before each launch, so
 * every test starts the app as a new process would.
 */
package ru.rennerio.app

import android.content.Context
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.cancelChildren
import org.json.JSONArray
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import java.io.File

object TestApp {
    val context: Context get() = ApplicationProvider.getApplicationContext()
    val dataDir: File get() = File(context.filesDir, "data")

    fun reset(providers: List<Provider>, settings: AppSettings = AppSettings(), chats: List<Conversation> = emptyList()) {
        endProcess()
        ShadowEnvironment.addExternalDir("sdcard") // a device has shared storage; the agent asks about it
        dataDir.deleteRecursively(); dataDir.mkdirs()
        File(dataDir, "providers.json").writeText(JSONArray(providers.map { it.toJson() }).toString())
        File(dataDir, "settings.json").writeText(settings.toJson().toString())
        if (chats.isNotEmpty()) File(dataDir, "conversations.json").writeText(JSONArray(chats.map { it.toJson() }).toString())
    }

    private val started = mutableListOf<ActivityScenario<MainActivity>>()

    /** Closes the activities and drops the store's jobs and state as the end of the process would; the data files stay. */
    fun endProcess() {
        started.forEach { it.close() }; started.clear()
        AppStore.scope.coroutineContext[kotlinx.coroutines.Job]?.cancelChildren()
        AppStore::class.java.getDeclaredField("initialized").apply { isAccessible = true }.set(null, false)
        AppStore.state.value = AppState()
        AndroidTools::class.java.getDeclaredField("tts").apply { isAccessible = true }.set(null, null) // the bound speech engine
    }

    /** Starts the app the way the launcher does: AppStore.init comes from MainActivity.onCreate. */
    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { started += it }

    /** Runs main-looper work until cond holds, waiting for IO threads in between. */
    fun waitUntil(timeoutMs: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS); Thread.sleep(10)
        }
    }
}

/** Opens the app's drawer with a swipe from the screen's left edge. */
fun ComposeTestRule.openDrawer() {
    onRoot().performTouchInput { swipeRight(startX = left + 2f, endX = right) }; waitForIdle()
}
