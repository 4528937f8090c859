/*
 * Gathers small Android device actions into one singleton. Each action takes a Context or File and
 * returns a human-readable Russian status string instead of throwing, so callers can pass the
 * result straight back as text. Most methods wrap their system-service call in try/catch and turn
 * any exception into a message. The only shared mutable state is the lazily created TextToSpeech
 * engine, which speak reuses across calls. termuxExec is the one suspending method: it sends a
 * RUN_COMMAND intent to the TERMUX_PACKAGE app, then polls a result file on external storage until
 * an exit marker appears or the timeout passes.
 */
package ru.rennerio.app

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings
import android.speech.tts.TextToSpeech
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

object AndroidTools {
    const val TERMUX_PACKAGE = "com.termux"

    /**
     * Any lookup failure counts as not installed, not only an absent package.
     */
    fun hasTermux(context: Context): Boolean = try {
        context.packageManager.getPackageInfo(TERMUX_PACKAGE, 0); true
    } catch (e: Exception) { false }

    /**
     * Below Android 11 there is no all-files permission to check, so the result is true. From 11
     * on it depends on whether the app holds external storage manager access.
     */
    fun allFilesAccess(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager()

    fun externalRoot(): File = Environment.getExternalStorageDirectory()

    // ---------- device info ----------
    fun deviceInfo(context: Context): String {
        // Each section is appended independently. A failing service adds a line ending in '?', and
        // the rest of the report still builds.
        val sb = StringBuilder()
        sb.append("Устройство: ${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})\n")
        try {
            val bm = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
            sb.append("Батарея: ${bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)}%\n")
        } catch (e: Exception) { sb.append("Батарея: ?\n") }
        try {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val mi = ActivityManager.MemoryInfo(); am.getMemoryInfo(mi)
            // Bytes are divided by 1048576 with integer division, so 1.9 MiB free is reported as 1
            // МБ.
            sb.append("ОЗУ: свободно ${mi.availMem/1048576} МБ из ${mi.totalMem/1048576} МБ\n")
        } catch (e: Exception) { sb.append("ОЗУ: ?\n") }
        sb.append("Внутренний диск: ${storageSummary(Environment.getDataDirectory())}\n")
        sb.append("Внешний диск (/sdcard): ${storageSummary(externalRoot())}\n")
        try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val net = cm.activeNetwork
            // activeNetwork is null when there is no default network. caps then stays null, and
            // the when reports no network.
            val caps = net?.let { cm.getNetworkCapabilities(it) }
            sb.append("Интернет: " + when {
                caps == null -> "нет сети"
                // Transports are tested in this order, so a network reporting both Wi-Fi and
                // cellular is shown as Wi-Fi.
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "мобильная сеть"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> "Bluetooth"
                else -> "есть сеть"
            } + "\n")
        } catch (e: Exception) { sb.append("Интернет: ?\n") }
        sb.append("Экран: ${context.resources.displayMetrics.widthPixels}x${context.resources.displayMetrics.heightPixels}\n")
        sb.append("Время: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())} (${TimeZone.getDefault().id})")
        return sb.toString()
    }

    /**
     * Integer division by 1073741824 truncates, so 5 000 000 000 free bytes show as 4 ГБ. Any
     * StatFs failure yields '?'.
     */
    private fun storageSummary(f: File): String = try {
        val sf = StatFs(f.path)
        "${sf.availableBytes / 1073741824} ГБ свободно из ${sf.totalBytes / 1073741824} ГБ"
    } catch (e: Exception) { "?" }

    // ---------- apps ----------
    fun listApps(context: Context, query: String): String {
        val pm = context.packageManager
        // An empty or blank query matches every app. Otherwise it is a case-insensitive substring
        // test on both the label and the package name.
        val q = query.trim().lowercase()
        @Suppress("DEPRECATION")
        val apps = pm.getInstalledApplications(0)
            .map { it.loadLabel(pm).toString() to it.packageName }
            .filter { q.isEmpty() || it.first.lowercase().contains(q) || it.second.lowercase().contains(q) }
            .sortedBy { it.first.lowercase() }
            .take(150)
        if (apps.isEmpty()) return "Приложения по запросу «$query» не найдены."
        // The truncation note appears whenever exactly 150 are kept, including when there were
        // exactly 150 matches.
        return apps.joinToString("\n") { "${it.first} — ${it.second}" } +
            if (apps.size == 150) "\n…показаны первые 150" else ""
    }

    fun openApp(context: Context, nameOrPackage: String): String {
        val pm = context.packageManager
        val q = nameOrPackage.trim()
        @Suppress("DEPRECATION")
        val pkg = try { pm.getPackageInfo(q, 0); q } catch (e: Exception) { null }
            ?: pm.getInstalledApplications(0)
                .firstOrNull {
                    it.loadLabel(pm).toString().lowercase().contains(q.lowercase()) ||
                        it.packageName.lowercase().contains(q.lowercase())
                }?.packageName
            ?: return "Приложение не найдено: $nameOrPackage"
        // A package without a launcher activity returns null here and is reported rather than
        // started.
        val intent = pm.getLaunchIntentForPackage(pkg)
            ?: return "У $pkg нет экрана запуска (это сервис, не приложение)"
        // Starting an activity from a non-Activity Context requires NEW_TASK; the other
        // startActivity calls below add it for the same reason.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try { context.startActivity(intent); "Открываю: $pkg" }
        catch (e: Exception) { "Не удалось открыть $pkg: ${e.message}" }
    }

    // ---------- browser ----------
    fun openUrl(context: Context, url: String): String {
        val u = if (url.startsWith("http://") || url.startsWith("https://")) url else "https://$url"
        return try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(u)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            "Открываю в браузере: $u"
        } catch (e: Exception) { "Не удалось открыть: ${e.message}" }
    }

    // ---------- settings screens ----------
    fun openSettings(context: Context, screen: String): String {
        val w = screen.trim().lowercase()
        // Keyword tests are substring checks taken top to bottom, and the first hit wins: 'блютуз
        // экран' opens Bluetooth, not display. Word stems let inflected forms match. Text that
        // matches nothing falls back to the main settings screen.
        val action = when {
            w.contains("wifi") || w.contains("wi-fi") || w.contains("вай") -> Settings.ACTION_WIFI_SETTINGS
            w.contains("blue") || w.contains("блу") -> Settings.ACTION_BLUETOOTH_SETTINGS
            w.contains("лока") || w.contains("gps") || w.contains("гео") -> Settings.ACTION_LOCATION_SOURCE_SETTINGS
            w.contains("самол") || w.contains("airplane") -> Settings.ACTION_AIRPLANE_MODE_SETTINGS
            w.contains("экран") || w.contains("дисп") || w.contains("ярк") -> Settings.ACTION_DISPLAY_SETTINGS
            w.contains("звук") || w.contains("громк") -> Settings.ACTION_SOUND_SETTINGS
            w.contains("приложен") || w.contains("apps") -> Settings.ACTION_APPLICATION_SETTINGS
            w.contains("хран") || w.contains("память диск") -> Settings.ACTION_INTERNAL_STORAGE_SETTINGS
            w.contains("батаре") || w.contains("питан") -> Settings.ACTION_BATTERY_SAVER_SETTINGS
            w.contains("дата") || w.contains("время") || w.contains("час") -> Settings.ACTION_DATE_SETTINGS
            w.contains("язык") || w.contains("расклад") || w.contains("клавиат") -> Settings.ACTION_LOCALE_SETTINGS
            w.contains("разработ") || w.contains("adb") || w.contains("usb") -> Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS
            else -> Settings.ACTION_SETTINGS
        }
        return try {
            context.startActivity(Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            "Открываю настройки: " + (if (action == Settings.ACTION_SETTINGS) "главное меню" else w)
        } catch (e: Exception) { "Экран настроек недоступен: ${e.message}" }
    }

    // ---------- clipboard ----------
    fun setClipboard(context: Context, text: String): String {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("HelpChat", text))
        // The preview is cut at 80 characters with an ellipsis, while the full text goes into the
        // clip.
        return "В буфере обмена: " + text.take(80) + if (text.length > 80) "…" else ""
    }

    fun getClipboard(context: Context): String {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Only the first item of the primary clip is read. A null clip is reported as empty.
        val item = cm.primaryClip?.getItemAt(0) ?: return "Буфер обмена пуст."
        // coerceToText turns non-text items such as URIs into text. The result is capped at 4000
        // characters.
        return item.coerceToText(context).toString().take(4000)
    }

    // ---------- tts ----------
    private var tts: TextToSpeech? = null
    /**
     * The engine is created on the first call, bound to the application context, and kept in tts
     * for later calls.
     */
    fun speak(context: Context, text: String): String {
        return try {
            if (tts == null) {
                // The init callback arrives asynchronously. The latch blocks this thread up to 3
                // seconds waiting for it, and ok records whether the status was SUCCESS.
                val latch = CountDownLatch(1)
                var ok = false
                tts = TextToSpeech(context.applicationContext) { st -> ok = st == TextToSpeech.SUCCESS; latch.countDown() }
                // On timeout or failed init, the half-built engine is shut down and cleared so the
                // next call retries from scratch.
                if (!latch.await(3, TimeUnit.SECONDS) || !ok) { tts?.shutdown(); tts = null; return "Голосовой движок недоступен на устройстве." }
                tts?.language = Locale.getDefault()
            }
            // QUEUE_FLUSH drops anything still being spoken. Text beyond 1800 characters is not
            // spoken.
            tts?.speak(text.take(1800), TextToSpeech.QUEUE_FLUSH, null, "rennerio")
            "Говорю вслух: " + text.take(60) + if (text.length > 60) "…" else ""
        } catch (e: Exception) { "Ошибка TTS: ${e.message}" }
    }

    // ---------- vibration ----------
    fun vibrate(context: Context, ms: Long): String {
        val vibrator = try {
            // API 31 and up reach the vibrator through VibratorManager. Older versions use the
            // deprecated VIBRATOR_SERVICE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vm = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
                vm.defaultVibrator
            } else @Suppress("DEPRECATION") (context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
        } catch (e: Exception) { return "Вибрация недоступна: ${e.message}" }
        if (!vibrator.hasVibrator()) return "На устройстве нет вибромотора"
        // Duration is clamped to 10..5000 ms, so 20000 becomes 5000 and 1 becomes 10.
        vibrator.vibrate(VibrationEffect.createOneShot(ms.coerceIn(10, 5000), VibrationEffect.DEFAULT_AMPLITUDE))
        return "Вибрация ${ms} мс"
    }

    // ---------- torch ----------
    fun torch(context: Context, on: Boolean): String {
        return try {
            val cm = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            // The first camera reporting a flash unit is used. Camera ids without a flash are
            // skipped.
            val id = cm.cameraIdList.firstOrNull {
                cm.getCameraCharacteristics(it).get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
            } ?: return "Фонарик не найден"
            cm.setTorchMode(id, on)
            if (on) "Фонарик включён" else "Фонарик выключен"
        } catch (e: Exception) { "Фонарик: ${e.message}" }
    }

    // ---------- notification ----------
    fun notify(context: Context, title: String, text: String): String {
        // From API 33, posting requires the POST_NOTIFICATIONS runtime permission, so its absence
        // is reported before any other work.
        if (Build.VERSION.SDK_INT >= 33 &&
            context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return "Нет разрешения на уведомления (разрешите в настройках Android для HelpChat)."
        }
        return try {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channel = "rennerio"
            // Creating a channel whose id already exists is allowed, so this runs on every call.
            nm.createNotificationChannel(NotificationChannel(channel, "HelpChat", NotificationManager.IMPORTANCE_DEFAULT))
            val n = Notification.Builder(context, channel)
                .setContentTitle(title.ifEmpty { "HelpChat" })
                .setContentText(text)
                .setStyle(Notification.BigTextStyle().bigText(text))
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setAutoCancel(true).build()
            // The id is the current millisecond time modulo 100000, a value in 0..99999. Calls
            // made at different times normally get different ids and show as separate
            // notifications.
            nm.notify((System.currentTimeMillis() % 100000).toInt(), n)
            "Уведомление показано"
        } catch (e: Exception) { "Ошибка уведомления: ${e.message}" }
    }

    // ---------- share ----------
    fun shareText(context: Context, text: String): String {
        return try {
            // Wrapping the intent in a chooser makes the system show the share sheet each time,
            // instead of jumping to a default app.
            val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
            context.startActivity(Intent.createChooser(send, "Поделиться").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            "Открыл меню «Поделиться»"
        } catch (e: Exception) { "Не удалось открыть шаринг: ${e.message}" }
    }

    // ---------- files ----------
    fun fileInfo(path: File): String {
        if (!path.exists()) return "Не существует: $path"
        val sb = StringBuilder(path.absolutePath).appendLine()
        sb.append(if (path.isDirectory) "каталог" else "файл, ${path.length()} байт")
        sb.append(", изменён: ${SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(path.lastModified()))}")
        sb.append(", чтение: ${if (path.canRead()) "да" else "нет"}, запись: ${if (path.canWrite()) "да" else "нет"}")
        // The entry count falls back to '?' when list() returns null, for example on an unreadable
        // directory.
        if (path.isDirectory) sb.append(", записей: ${path.list()?.size ?: "?"}")
        return sb.toString()
    }

    fun deleteRecursively(path: File): Boolean {
        // Children are removed first because delete() fails on a non-empty directory. The first
        // failure stops the walk and returns false, and anything already deleted stays gone. A
        // null listFiles() is skipped, and the directory's own delete then decides the result.
        if (path.isDirectory) path.listFiles()?.forEach { if (!deleteRecursively(it)) return false }
        return path.delete()
    }

    fun copyRecursively(from: File, to: File): Boolean {
        if (from.isDirectory) {
            // The mkdirs result is not checked. An already existing target directory is accepted,
            // and its other content stays.
            to.mkdirs()
            // An unreadable source directory gives a null listing, which returns false.
            val files = from.listFiles() ?: return false
            files.forEach { if (!copyRecursively(it, File(to, it.name))) return false }
            return true
        }
        // Files overwrite an existing target. copyTo creates missing parent directories and throws
        // on I/O errors, which propagate to the caller.
        from.copyTo(to, overwrite = true); return true
    }

    // ---------- termux ----------
    suspend fun termuxExec(command: String, timeoutSec: Int): Pair<String, ToolStatus> {
        // timeoutSec is clamped to 5..300, so 600 becomes 300, giving a deadline 300000 ms away.
        val timeout = timeoutSec.coerceIn(5, 300)
        val out = File(externalRoot(), ".rennerio").apply { mkdirs() }
        // A random UUID name keeps concurrent runs from sharing a result file. The subshell in
        // wrapped sends both output streams here, then appends $? (the command's exit status)
        // after them.
        val outFile = File(out, "out_${UUID.randomUUID()}.txt")
        // Вывод и код выхода пишутся в файл, который затем опрашивается до появления "EXIT:<код>" в конце
        val wrapped = "($command) > '${outFile.absolutePath}' 2>&1; echo \"EXIT:\$?\" >> '${outFile.absolutePath}'"
        // bash -lc runs the wrapped string in a login shell, with the external storage root as the
        // working directory.
        val intent = Intent("com.termux.RUN_COMMAND").setPackage(TERMUX_PACKAGE)
            .putExtra("com.termux.RUN_COMMAND_PATH", "/data/data/$TERMUX_PACKAGE/files/usr/bin/bash")
            .putExtra("com.termux.RUN_COMMAND_ARGUMENTS", arrayOf("-lc", wrapped))
            .putExtra("com.termux.RUN_COMMAND_WORKDIR", externalRoot().absolutePath)
            .putExtra("com.termux.RUN_COMMAND_BACKGROUND", false)
            .putExtra("com.termux.RUN_COMMAND_SESSION_ACTION", "0")
        try {
            // startService may throw if the app is missing or refuses the intent. That is reported
            // with ERROR status, and no polling is done.
            AppContextHolder.get().startService(intent)
        } catch (e: Exception) {
            return "Termux не запустился: ${e.message}. Открой Termux один раз после установки." to ToolStatus.ERROR
        }
        val deadline = System.currentTimeMillis() + timeout * 1000L
        var content = ""
        // Matches EXIT:<signed integer> only at the very end, allowing trailing whitespace such as
        // the echo's newline.
        val exit = Regex("EXIT:(-?\\d+)\\s*$")
        // Polls every 400 ms, reading on the IO dispatcher, and a read error counts as empty. The
        // file can exist and be partly written well before the command ends, so the loop stops
        // only once the marker appears at the end.
        while (System.currentTimeMillis() < deadline) {
            delay(400)
            if (outFile.exists()) {
                content = withContext(Dispatchers.IO) { runCatching { outFile.readText() }.getOrDefault("") }
                if (exit.containsMatchIn(content)) break
            }
        }
        // The result file is removed whether the run finished or timed out.
        try { outFile.delete() } catch (_: Exception) {}
        // Without the marker, the timeout reply includes up to 4000 characters of partial output.
        if (!exit.containsMatchIn(content)) return "Termux: таймаут ${timeout}с.\n${content.take(4000)}" to ToolStatus.ERROR
        val code = exit.find(content)?.groupValues?.get(1) ?: "?"
        // Strips the final marker, so 'hello\nEXIT:0\n' gives code '0' and output 'hello'.
        val output = content.replace(Regex("\n?EXIT:-?\\d+\\s*$"), "").trim()
        // Output longer than 12000 characters is cut with a note. An empty result becomes '(без
        // вывода)'.
        val body = output.take(12000) +
            if (output.length > 12000) "\n…(вывод обрезан)" else ""
        return "[код выхода $code]\n${body.ifEmpty { "(без вывода)" }}" to ToolStatus.OK
    }
}
