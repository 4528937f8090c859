/*
 * Checks each agent tool through AgentService.execute, the same entry point the agent loop uses,
 * against Robolectric shadows of the device, a fresh temporary work folder, a MockWebServer and a
 * fake Termux app. Each call runs on its own thread while the test thread waits in
 * TestApp.waitUntil, so tools that need the main looper can finish. ok() requires status OK and
 * returns the text, while run() returns text and status so that error paths can be compared
 * exactly. Relative paths resolve against settings.agentWorkDir, which is why expected error texts
 * contain the absolute path under work.
 */
package ru.rennerio.app

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.provider.Settings
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowVibrator
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class AgentToolsTest {
    /**
     * A getter rather than a stored value, so every use reads TestApp.context as it is at that
     * moment.
     */
    private val context get() = TestApp.context
    /**
     * JUnit builds a new instance for each test, so every test gets its own empty work folder.
     */
    private val work: File = Files.createTempDirectory("work").toFile()
    private val settings = AppSettings(agentWorkDir = work.path)

    /** Runs a tool as the agent loop does, off the main thread, while the main looper keeps turning. */
    private fun start(name: String, args: String): CompletableFuture<Pair<String, ToolStatus>> {
        // Filled on the worker thread, either with the tool's result or with whatever it threw;
        // get() later rethrows that as an ExecutionException on the test thread.
        val result = CompletableFuture<Pair<String, ToolStatus>>()
        thread {
            try { result.complete(runBlocking { AgentService.execute(ToolCall("c", name, args), context, settings) }) }
            catch (e: Throwable) { result.completeExceptionally(e) }
        }
        return result
    }

    /**
     * Waits without blocking the main looper, then reads the future that is already complete.
     */
    private fun run(name: String, args: String = "{}"): Pair<String, ToolStatus> =
        start(name, args).also { result -> TestApp.waitUntil { result.isDone } }.get()

    /**
     * Registers an external storage directory with the Robolectric environment before every test.
     */
    @Before fun sharedStorage() { ShadowEnvironment.addExternalDir("sdcard") }

    /**
     * assertEquals here takes the tool's own text as its failure message, so a failing tool shows
     * what it said.
     */
    private fun ok(name: String, args: String = "{}"): String =
        run(name, args).also { assertEquals(it.first, ToolStatus.OK, it.second) }.first

    /**
     * A package with a label and a launcher activity, which is what launcher queries and open_app
     * look for.
     */
    private fun installApp(pkg: String, label: String) {
        val pm = shadowOf(context.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        })
        val main = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /**
     * Robolectric's nextStartedActivity takes the recorded intent off its queue, so each call sees
     * the next launch.
     */
    private fun nextActivity(): Intent = shadowOf(context as Application).nextStartedActivity

    @Test fun fileToolsWorkInTheWorkFolderAndOnAbsolutePaths() {
        // Six characters, not the twelve UTF-8 bytes, so the count is in characters.
        assertTrue(ok("write_file", """{"path":"notes/a.txt","content":"привет"}""").startsWith("Записано 6 символов"))
        assertEquals("привет", ok("read_file", """{"path":"notes/a.txt"}"""))
        assertEquals("привет", ok("read_file", """{"path":"${File(work, "notes/a.txt").path}"}"""))
        ok("make_dir", """{"path":"empty"}""")
        // Copying the notes folder copies its contents too, because copy/a.txt exists for the next
        // move.
        ok("copy_file", """{"from":"notes","to":"copy"}""")
        ok("move_file", """{"from":"copy/a.txt","to":"b.txt"}""")
        // Listing shows the folder path, then entries in name order, with a slash after folders.
        assertEquals("$work:\nb.txt\ncopy/\nempty/\nnotes/", ok("list_dir"))
        val info = ok("file_info", """{"path":"b.txt"}""")
        // Twelve bytes, since each of the six Cyrillic letters takes two bytes in UTF-8.
        assertTrue(info, "Тип: файл" in info && "Размер: 12 байт" in info)
        // Deleting a folder also removes the files in it.
        ok("delete_file", """{"path":"notes"}""")
        assertEquals(listOf("b.txt", "copy", "empty"), work.list()!!.sorted())
        val long = "x".repeat(500)
        ok("write_file", """{"path":"long.txt","content":"$long"}""")
        // max_chars 1 still yields 200 characters, so the tool raises small limits to 200 and then
        // marks the cut.
        assertEquals("x".repeat(200) + "\n\n…(обрезано)", ok("read_file", """{"path":"long.txt","max_chars":1}"""))
        // Bytes placed ahead of the text must not appear in what readTextFile returns.
        File(work, "bom.txt").writeBytes(byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte()) + "текст".toByteArray())
        assertEquals("текст" to ToolStatus.OK, readTextFile(File(work, "bom.txt"), 100))
        File(work, "bin").writeBytes(byteArrayOf(0x41, 0xC3.toByte(), 0x28, 0xFF.toByte()))
        // Bytes that are not valid text give ERROR status instead of garbled text.
        assertEquals(ToolStatus.ERROR, readTextFile(File(work, "bin"), 100).second)
    }

    @Test fun mistakesGetTheToolsOwnErrorText() {
        val missing = File(work, "nope.txt")
        for ((name, text) in listOf("read_file" to "Файл не найден: $missing", "delete_file" to "Не существует: $missing",
                "file_info" to "Не существует: $missing", "list_dir" to "Папка не найдена: $missing")) {
            // Every path tool gets a relative name that does not exist and must reply with its own
            // message and ERROR.
            assertEquals(text to ToolStatus.ERROR, run(name, """{"path":"nope.txt"}"""))
        }
        assertEquals("Источник не найден: $missing" to ToolStatus.ERROR, run("move_file", """{"from":"nope.txt","to":"b"}"""))
        assertEquals("Источник не найден: $missing" to ToolStatus.ERROR, run("copy_file", """{"from":"nope.txt","to":"b"}"""))
        // web_fetch refuses an empty URL before any request is made.
        assertEquals("Пустой URL." to ToolStatus.ERROR, run("web_fetch", """{"url":""}"""))
        // an empty path or broken arguments must not reach the work folder itself
        File(work, "keep.txt").writeText("x")
        // Default arguments "{}" carry no path at all.
        assertEquals("Пустой путь." to ToolStatus.ERROR, run("delete_file"))
        // The arguments JSON is cut off, so parsing fails.
        val (broken, status) = run("delete_file", """{"path":""")
        assertTrue(broken, broken.startsWith("Неверные аргументы") && status == ToolStatus.ERROR)
        // The file still existing shows neither call deleted the work folder.
        assertTrue(File(work, "keep.txt").exists())
        assertEquals("Неизвестный инструмент: fly" to ToolStatus.ERROR, run("fly"))
        // An unknown app name is reported as text with status OK, not as an error.
        assertEquals("Приложение не найдено: Нет такого", ok("open_app", """{"name":"Нет такого"}"""))
    }

    @Test fun deviceToolsDriveTheDevice() {
        assertTrue(ok("device_info").startsWith("Устройство: ${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}"))

        assertEquals("В буфере обмена: текст", ok("clipboard_set", """{"text":"текст"}"""))
        assertEquals("текст", ok("clipboard_get"))

        assertEquals("Вибрация 200 мс", ok("vibrate", """{"ms":200}"""))
        // The shadow vibrator records that a vibration started.
        assertTrue(Shadow.extract<ShadowVibrator>(context.getSystemService(android.os.Vibrator::class.java)).isVibrating)

        // Camera "0" is registered with a flash unit, giving the torch tool a camera to switch on.
        val flash = ShadowCameraCharacteristics.newCameraCharacteristics()
        Shadow.extract<ShadowCameraCharacteristics>(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        val cameras = context.getSystemService(CameraManager::class.java)
        shadowOf(cameras).addCamera("0", flash)
        assertEquals("Фонарик включён", ok("torch", """{"on":true}"""))
        assertTrue(shadowOf(cameras).getTorchMode("0"))

        // The notification permission is granted first; the test gives no view of what notify does
        // without it.
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals("Уведомление показано", ok("notify", """{"title":"Готово","text":"Задача выполнена"}"""))
        val shown = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // The notification text is read from the "android.text" extra of the one posted
        // notification.
        assertEquals("Задача выполнена", shown.extras.getString("android.text"))
    }

    @Test fun appToolsListOpenAndStartActivities() {
        installApp("org.example.notes", "Заметки")
        // A lowercase query matches a capitalised label, and each hit reads as label, dash,
        // package.
        assertEquals("Заметки — org.example.notes", ok("list_apps", """{"query":"замет"}"""))
        assertEquals("Открываю: org.example.notes", ok("open_app", """{"name":"Заметки"}"""))
        assertEquals("org.example.notes", nextActivity().component!!.packageName)

        assertEquals("Открываю в браузере: https://example.org", ok("open_url", """{"url":"example.org"}"""))
        nextActivity().let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("https://example.org", it.dataString) }

        // The reply echoes the screen name in lowercase, and Wi-Fi maps to the Wi-Fi settings
        // action.
        assertEquals("Открываю настройки: wi-fi", ok("open_settings", """{"screen":"Wi-Fi"}"""))
        assertEquals(Settings.ACTION_WIFI_SETTINGS, nextActivity().action)

        assertEquals("Открыл меню «Поделиться»", ok("share", """{"text":"ссылка"}"""))
        // Sharing starts a chooser whose EXTRA_INTENT carries the text being shared.
        val chooser = nextActivity()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        assertEquals("ссылка", (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test fun webFetchReadsThePageAsText() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
                .setBody("<html><head><script>var x = 1;</script></head><body><h1>Заголовок</h1><p>Текст страницы</p></body></html>"))
            // MockWebServer answers in enqueue order: the page first, then a 404 for the second
            // request.
            server.enqueue(MockResponse().setResponseCode(404))
            val page = ok("web_fetch", """{"url":"${server.url("/page")}"}""")
            // Heading and paragraph text survive, while script contents are dropped.
            assertTrue(page, "Заголовок" in page && "Текст страницы" in page && "var x" !in page)
            val gone = server.url("/gone").toString()
            // A 404 page is an error whose message names the URL.
            assertEquals("Не удалось прочитать страницу: $gone" to ToolStatus.ERROR, run("web_fetch", """{"url":"$gone"}"""))
        }
    }

    @Test fun shellIsOfferedOnlyWithTermux() {
        // Tool names are read from the "function" object of each spec.
        fun offered() = AgentService.toolSpecs(context, settings).map { it.getJSONObject("function").getString("name") }
        assertFalse("shell" in offered())
        assertTrue(offered().containsAll(listOf("read_file", "write_file", "web_fetch", "torch", "notify")))
        // Even when not offered, a shell call is answered with an ERROR that says Termux is
        // missing.
        val (text, status) = run("shell", """{"command":"ls"}""")
        assertEquals(ToolStatus.ERROR, status)
        assertTrue(text, text.startsWith("Termux не установлен."))

        // Installing a package under the Termux name is enough for shell to be offered.
        installApp(AndroidTools.TERMUX_PACKAGE, "Termux")
        assertTrue("shell" in offered())
        AppContextHolder.init(context) // as MainActivity does
        // Started without waiting, because the tool only finishes after the test plays Termux
        // below.
        val shell = start("shell", """{"command":"echo hi; exit 3"}""")
        TestApp.waitUntil { shadowOf(context as Application).peekNextStartedService() != null }
        val sent = shadowOf(context as Application).nextStartedService
        // The command is sent as a service intent addressed to the Termux package.
        assertEquals(AndroidTools.TERMUX_PACKAGE, sent.`package`)
        // Termux runs what it was sent
        ProcessBuilder("bash", *sent.getStringArrayExtra("com.termux.RUN_COMMAND_ARGUMENTS")!!).start().waitFor()
        TestApp.waitUntil { shell.isDone }
        // The exit-code line comes before the output, and a non-zero exit still gives status OK.
        assertEquals("[код выхода 3]\nhi" to ToolStatus.OK, shell.get())
    }
}
