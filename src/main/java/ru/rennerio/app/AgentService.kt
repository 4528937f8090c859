/*
 * Connects a chat model's function calling to real actions on an Android phone. toolSpecs builds
 * the JSON tool schemas sent to the server, and systemPrompt describes the same tools along with
 * the current permission state. buildOutbound turns the stored chat history back into outgoing
 * messages, expanding each assistant turn that made tool calls. execute parses one call's JSON
 * arguments, dispatches on its name and returns the result text plus a status. File tools resolve
 * their paths against workDir through resolvePath, do blocking file work on Dispatchers.IO, and
 * let coroutine cancellation propagate.
 */
package ru.rennerio.app

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Everything lives in the companion object, so callers use AgentService.execute and the other
 * functions without creating an instance; the only stored value is the immutable toolNames list.
 */
class AgentService {
    companion object {

        /** Имена всех наших инструментов. */
        val toolNames = listOf(
            "read_file", "write_file", "list_dir", "delete_file", "move_file", "copy_file", "make_dir",
            "file_info", "device_info", "list_apps", "open_app", "open_url", "open_settings",
            "clipboard_set", "clipboard_get", "speak", "vibrate", "torch", "notify", "share", "web_fetch", "shell",
        )

        /**
         * Рабочая папка агента: пользовательская (agentWorkDir) или:
         * при полном доступе к хранилищу — корень внешнего хранилища, иначе — папка приложения.
         */
        fun workDir(context: Context, settings: AppSettings): File {
            // Trimming means a whitespace-only setting counts as unset and falls through to the
            // automatic choice.
            val custom = settings.agentWorkDir.trim()
            // A custom path is returned as given; whether it exists or is writable is not checked
            // here, so file tools report those failures themselves.
            if (custom.isNotEmpty()) return File(custom)
            if (AndroidTools.allFilesAccess()) return AndroidTools.externalRoot()
            // getExternalFilesDir returns null when shared storage is unavailable, so the internal
            // filesDir is the final fallback.
            return context.getExternalFilesDir(null) ?: context.filesDir
        }

        /** Описания инструментов в формате function-calling для сервера. Все инструменты — всегда,
         *  кроме shell, который добавляется только при установленном Termux. */
        fun toolSpecs(context: Context, settings: AppSettings): List<JSONObject> {
            // The order of additions is the order in which the tools are listed to the server.
            val items = mutableListOf<JSONObject>()

            // Wraps one tool as {"type":"function","function":{name, description,
            // parameters:{type:"object", properties, required}}}; params maps each argument name
            // to its own type/description object.
            fun spec(name: String, description: String, params: JSONObject, required: List<String>): JSONObject {
                val fn = JSONObject().apply {
                    put("name", name)
                    put("description", description)
                    put("parameters", JSONObject().apply {
                        put("type", "object")
                        put("properties", params)
                        put("required", JSONArray(required))
                    })
                }
                return JSONObject().put("type", "function").put("function", fn)
            }

            // The same schema object is reused for the path property of both read_file and
            // write_file.
            val filePath = JSONObject().put("type", "string")
                .put("description", "Путь к файлу (относительный от рабочей папки или абсолютный)")

            // ── Файлы ─────────────────────────────────────────────────────────────────
            items += spec("read_file", "Прочитать текстовый файл и вернуть его содержимое.",
                JSONObject().apply {
                    put("path", filePath)
                    // The advertised default of 16000 matches the default in execute, which also
                    // clamps the value to 200..60000.
                    put("max_chars", JSONObject().put("type", "integer")
                        .put("description", "Максимум символов (по умолчанию 16000)"))
                }, listOf("path"))

            items += spec("write_file", "Записать текст в файл (создаёт файл и родительские папки; существующий файл перезаписывает).",
                JSONObject().apply {
                    put("path", filePath)
                    put("content", JSONObject().put("type", "string").put("description", "Содержимое файла"))
                }, listOf("path", "content"))

            items += spec("list_dir", "Списать содержимое папки: имена файлов и каталогов.",
                JSONObject().apply {
                    // No argument is required here because execute treats an empty path as the
                    // working folder itself.
                    put("path", JSONObject().put("type", "string")
                        .put("description", "Путь к папке (пусто = рабочая папка)"))
                }, emptyList())

            // execute rejects an empty url before any fetch and reports a null page result as an
            // error.
            items += spec("web_fetch", "Открыть веб-страницу по URL и вернуть её текст (без HTML).",
                JSONObject().apply {
                    put("url", JSONObject().put("type", "string").put("description", "http(s)-адрес страницы"))
                }, listOf("url"))

            items += spec("delete_file", "Удалить файл или папку (с содержимым) на телефоне.",
                JSONObject().apply { put("path", JSONObject().put("type", "string").put("description", "Путь, например /sdcard/Download/old.txt")) }, listOf("path"))

            items += spec("move_file", "Переместить/переименовать файл или папку.",
                JSONObject().apply {
                    put("from", JSONObject().put("type", "string").put("description", "Откуда"))
                    put("to", JSONObject().put("type", "string").put("description", "Куда"))
                }, listOf("from", "to"))

            items += spec("copy_file", "Скопировать файл или папку (рекурсивно).",
                JSONObject().apply {
                    put("from", JSONObject().put("type", "string").put("description", "Что"))
                    put("to", JSONObject().put("type", "string").put("description", "Куда"))
                }, listOf("from", "to"))

            items += spec("make_dir", "Создать папку (со всеми родительскими).",
                JSONObject().apply { put("path", JSONObject().put("type", "string").put("description", "Путь папки")) }, listOf("path"))

            items += spec("file_info", "Сведения о файле или папке: размер, тип, дата, доступность.",
                JSONObject().apply { put("path", JSONObject().put("type", "string").put("description", "Путь")) }, listOf("path"))

            // ── Устройство, приложения, интернет ────────────────────────────────────────
            items += spec("device_info", "Состояние телефона: батарея, память, диски, сеть, экран, время.", JSONObject(), emptyList())

            items += spec("list_apps", "Список установленных приложений (название — имя пакета). Можно задать фильтр по названию.",
                JSONObject().apply { put("query", JSONObject().put("type", "string").put("description", "Фильтр по названию/пакету (пусто — все)")) }, emptyList())

            items += spec("open_app", "Запустить приложение по названию или имени пакета.",
                JSONObject().apply { put("name", JSONObject().put("type", "string").put("description", "Название (например «Telegram») или пакет (com.ss.android.ugc.aweme)")) }, listOf("name"))

            items += spec("open_url", "Открыть ссылку в браузере телефона.",
                JSONObject().apply { put("url", JSONObject().put("type", "string").put("description", "Ссылка http(s)")) }, listOf("url"))

            items += spec("open_settings", "Открыть экран настроек Android: wifi, bluetooth, локация, экран, звук, приложения, батарея, дата, язык, режим полёта.",
                JSONObject().apply { put("screen", JSONObject().put("type", "string").put("description", "Какой экран (по-русски или ключ: wifi, bluetooth…)")) }, listOf("screen"))

            items += spec("clipboard_set", "Положить текст в буфер обмена телефона.",
                JSONObject().apply { put("text", JSONObject().put("type", "string").put("description", "Текст")) }, listOf("text"))
            items += spec("clipboard_get", "Прочитать, что сейчас в буфере обмена телефона.", JSONObject(), emptyList())

            items += spec("speak", "Произнести текст вслух голосом (TTS).",
                JSONObject().apply { put("text", JSONObject().put("type", "string").put("description", "Что сказать")) }, listOf("text"))

            items += spec("vibrate", "Включить вибрацию телефона.",
                JSONObject().apply { put("ms", JSONObject().put("type", "integer").put("description", "Длительность в миллисекундах (10–5000, по умолчанию 300)")) }, emptyList())

            items += spec("torch", "Включить или выключить фонарик.",
                JSONObject().apply { put("on", JSONObject().put("type", "boolean").put("description", "true — включить, false — выключить")) }, listOf("on"))

            items += spec("notify", "Показать системное уведомление телефона (например «стиральная машина закончила»).",
                JSONObject().apply {
                    put("title", JSONObject().put("type", "string").put("description", "Заголовок"))
                    put("text", JSONObject().put("type", "string").put("description", "Текст"))
                }, listOf("title", "text"))

            items += spec("share", "Открыть системное меню «Поделиться» с текстом (отправить в любой мессенджер/приложение).",
                JSONObject().apply { put("text", JSONObject().put("type", "string").put("description", "Текст для отправки")) }, listOf("text"))

            // ── shell через Termux (только если установлен) ───────────────────────────────
            if (AndroidTools.hasTermux(context)) {
                // Registered only while Termux is installed; execute checks Termux again because a
                // call can arrive after it has been removed.
                items += spec("shell",
                    "Выполнить настоящую команду bash на телефоне через Termux и вернуть вывод. " +
                        "Доступны утилиты: ls, cat, grep, curl, python, find, du и т.д. Рабочая папка — /sdcard.",
                    JSONObject().apply {
                        put("command", JSONObject().put("type", "string").put("description", "Команда bash (можно конвейеры &&, |)"))
                        // The default of 60 matches the optInt fallback in execute, which passes
                        // the value to termuxExec without clamping it.
                        put("timeout", JSONObject().put("type", "integer").put("description", "Таймаут в секундах (5–300, по умолчанию 60)"))
                    }, listOf("command"))
            }

            return items
        }

        /** Системный промпт агента. */
        fun systemPrompt(settings: AppSettings, cwd: String, context: Context): String {
            // Locale.US keeps the digits ASCII whatever the device language is, for example
            // 2024-03-05.
            val date = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
            // When Termux is absent the hint is empty, so the prompt does not mention shell at
            // all.
            val shellHint = if (AndroidTools.hasTermux(context))
                "\n- shell — настоящий bash через Termux: ls, grep, find, curl, python, du, apt… Рабочая папка /sdcard." else ""
            // Built fresh on every call, so the file-access sentence and the shell line reflect
            // permissions at that moment; trimIndent strips the shared leading indentation of the
            // literal.
            return """
                Ты — агент приложения HelpChat на Android с реальным доступом к телефону. Инструменты:
                - Файлы: read_file, write_file, list_dir, delete_file, move_file, copy_file, make_dir, file_info. Абсолютные пути вида /sdcard/Download/..., /sdcard/DCIM/... ${if (AndroidTools.allFilesAccess()) "доступны" else "пока запрещены (пользователь не включил «Доступ ко всем файлам» — подскажи ему это)"}; относительные — от рабочей папки $cwd.
                - Устройство: device_info (батарея/память/диски/сеть/время), list_apps, open_app, open_url, open_settings, clipboard_set, clipboard_get, speak (озвучить), vibrate, torch (фонарик), notify (уведомление), share (отправить через мессенджер).
                - Интернет: web_fetch (открыть страницу по URL).$shellHint
                Правила:
                - Для реальных действий вызывай инструменты, никогда не выдумывай их результаты.
                - После каждого результата решай: нужен ещё вызов или задача выполнена. Когда готово — пришли финальный ответ БЕЗ вызова инструментов: что сделано + ключевой вывод.
                - Разрушительные действия (delete_file, перезапись, shell с rm/mv) — только если пользователь явно об этом попросил; перед удалением большого объёма уточни.
                - Если действие недоступно из-за разрешения — объясни пользователю, как его включить (Настройки → Агент).
                - Отвечай на языке пользователя.
                Среда: Android, сегодня $date.
            """.trimIndent()
        }

        /** История → исходящие сообщения (раскладываем многошаговые ходы: assistant с tool_calls + tool-ответы). */
        fun buildOutbound(history: List<ChatMessage>): List<OutboundMessage> {
            // Messages are emitted in history order, and a single history entry can produce
            // several outbound messages.
            val out = mutableListOf<OutboundMessage>()
            for (msg in history) {
                val calls = msg.toolCalls
                // Only assistant messages with at least one tool call are expanded; null or empty
                // toolCalls take the plain branch.
                if (msg.role == Role.ASSISTANT && !calls.isNullOrEmpty()) {
                    // The assistant message carries its text plus every call's id, name and raw
                    // argument string, so the server sees which calls it made.
                    out += OutboundMessage(
                        "assistant", msg.content,
                        toolCalls = calls.map { OutboundToolCall(it.id, it.name, it.arguments) },
                    )
                    // Each call gets a tool message right after the assistant message, in call
                    // order and linked by toolCallID; a call without a result gets a placeholder
                    // so every call still has an answer. Example: [user, assistant with 2 calls,
                    // assistant] becomes user, assistant, tool, tool, assistant.
                    for (tc in calls) {
                        out += OutboundMessage("tool", tc.result ?: "(нет результата)", toolCallID = tc.id)
                    }
                } else {
                    // role.api supplies the role string the server expects for user, assistant and
                    // other roles.
                    out += OutboundMessage(msg.role.api, msg.content)
                }
            }
            return out
        }

        // ── Выполнение инструментов ─────────────────────────────────────────────────────

        /** Строковый аргумент инструмента; отсутствующий — пустая строка. */
        internal fun stringArg(args: JSONObject, key: String): String = args.optString(key, "")

        /** Разрешает путь: абсолютный — как есть, относительный (и начинающийся с «~») — от [cwd]. */
        fun resolvePath(cwd: File, raw: String): File {
            // Surrounding whitespace is trimmed first, so " /sdcard/a.txt " is treated as
            // absolute.
            var p = raw.trim()
            // A leading "~" is dropped together with one following slash or backslash:
            // "~/docs/a.txt" becomes "docs/a.txt" relative to cwd, while "~//etc" becomes "/etc"
            // and is therefore absolute.
            if (p.startsWith("~")) p = p.drop(if (p.length > 1 && (p[1] == '/' || p[1] == '\\')) 2 else 1)
            // Only a leading "/" makes a path absolute; in the relative branch leading separators
            // are stripped, so "\notes.txt" resolves to cwd/notes.txt.
            return if (p.startsWith("/")) File(p) else File(cwd, p.trimStart('/', '\\'))
        }

        /**
         * Выполняет инструмент с аргументами в формате JSON-строки. Возвращает (результат для модели, статус).
         */
        suspend fun execute(call: ToolCall, context: Context, settings: AppSettings): Pair<String, ToolStatus> {
            // Blank arguments are accepted as an empty object; malformed JSON returns an ERROR
            // before any tool runs.
            val args: JSONObject = try {
                if (call.arguments.isBlank()) JSONObject() else JSONObject(call.arguments)
            } catch (e: Exception) {
                return Pair("Неверные аргументы (не JSON): ${e.message}", ToolStatus.ERROR)
            }

            // Same behavior as stringArg: a missing key reads as an empty string.
            fun str(key: String): String = args.optString(key, "")
            // Resolved once per call, including for tools that never touch files.
            val cwd = workDir(context, settings)

            // The device and app tools always report OK, so their success or failure is carried
            // only in the text the AndroidTools helper returns; an unknown name falls through to
            // the final ERROR branch.
            return when (call.name) {
                // ── Устройство, приложения, интернет ──
                "device_info" -> Pair(AndroidTools.deviceInfo(context), ToolStatus.OK)
                "list_apps" -> Pair(AndroidTools.listApps(context, str("query")), ToolStatus.OK)
                "open_app" -> Pair(AndroidTools.openApp(context, str("name")), ToolStatus.OK)
                "open_url" -> Pair(AndroidTools.openUrl(context, str("url")), ToolStatus.OK)
                "open_settings" -> Pair(AndroidTools.openSettings(context, str("screen")), ToolStatus.OK)
                "clipboard_get" -> Pair(AndroidTools.getClipboard(context), ToolStatus.OK)
                "clipboard_set" -> Pair(AndroidTools.setClipboard(context, str("text")), ToolStatus.OK)
                "speak" -> withContext(Dispatchers.IO) { Pair(AndroidTools.speak(context, str("text")), ToolStatus.OK) }
                "vibrate" -> Pair(AndroidTools.vibrate(context, args.optLong("ms", 300)), ToolStatus.OK)
                "torch" -> Pair(AndroidTools.torch(context, args.optBoolean("on", true)), ToolStatus.OK)
                "notify" -> Pair(AndroidTools.notify(context, str("title"), str("text")), ToolStatus.OK)
                "share" -> Pair(AndroidTools.shareText(context, str("text")), ToolStatus.OK)
                "web_fetch" -> {
                    val url = str("url")
                    // An empty url is rejected without any network access.
                    if (url.isEmpty()) Pair("Пустой URL.", ToolStatus.ERROR)
                    else {
                        // A null result from readPage means the page could not be read and becomes
                        // an ERROR.
                        val text = WebSearch.readPage(url, 6000)
                        if (text != null) Pair(text, ToolStatus.OK)
                        else Pair("Не удалось прочитать страницу: $url", ToolStatus.ERROR)
                    }
                }
                "shell" -> {
                    // Termux is checked before all-files access, so a missing Termux is reported
                    // first; only when both pass is the Pair from termuxExec returned as is.
                    if (!AndroidTools.hasTermux(context)) Pair(
                        "Termux не установлен. Настоящий bash на Android даёт только Termux (F-Droid). " +
                            "Без него доступны файловые инструменты, устройство и интернет.",
                        ToolStatus.ERROR,
                    ) else if (!AndroidTools.allFilesAccess()) Pair(
                        "Для shell включите: HelpChat → Настройки → Агент → «Доступ ко всем файлам».",
                        ToolStatus.ERROR,
                    ) else AndroidTools.termuxExec(str("command"), args.optInt("timeout", 60))
                }

                "read_file" -> {
                    val path = resolvePath(cwd, str("path"))
                    // This return leaves execute itself and skips the read entirely.
                    if (!path.exists()) return Pair("Файл не найден: $path", ToolStatus.ERROR)
                    // Clamping example: max_chars 50 becomes 200, 100000 becomes 60000, and a
                    // missing value gives 16000.
                    val maxChars = args.optInt("max_chars", 16000).coerceIn(200, 60000)
                    try {
                        withContext(Dispatchers.IO) {
                            // Files longer than 4096 * 50 = 204800 bytes are not loaded whole; at
                            // most maxChars + 1 characters are read from the start.
                            val text = if (path.length() > 4096 * 50) {
                                // Большой файл: читаем с начала, не целиком, на символ больше лимита, чтобы заметить обрезку.
                                path.bufferedReader().use {
                                    val buf = CharArray(maxChars + 1)
                                    val n = it.read(buf)
                                    // read returns -1 on an empty stream, and coerceAtLeast(0)
                                    // turns that into an empty string.
                                    String(buf, 0, n.coerceAtLeast(0))
                                }
                            } else path.readText()
                            // The extra character lets large files register truncation: with
                            // maxChars 16000 and a 300 KB file, 16001 characters are read, so the
                            // body is 16000 characters plus the marker.
                            val truncated = text.length > maxChars
                            val body = if (truncated) text.substring(0, maxChars) + "\n\n…(обрезано)" else text
                            Pair(body, ToolStatus.OK)
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // The model gets only the path, without the exception message.
                        Pair("Не удалось прочитать: $path", ToolStatus.ERROR)
                    }
                }

                "write_file" -> {
                    // Relative and "~" paths land under the working folder, as resolvePath
                    // describes.
                    val path = resolvePath(cwd, str("path"))
                    val content = str("content")
                    try {
                        withContext(Dispatchers.IO) {
                            // The result of mkdirs is ignored; a folder that could not be created
                            // surfaces as an exception from writeText.
                            path.parentFile?.mkdirs()
                            // Kotlin's writeText uses UTF-8 by default and replaces any existing
                            // content.
                            path.writeText(content)
                        }
                        // The count is in characters, not bytes.
                        Pair("Записано ${content.length} символов в $path", ToolStatus.OK)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        Pair("Ошибка записи $path: ${e.message}", ToolStatus.ERROR)
                    }
                }

                "list_dir" -> {
                    val raw = str("path")
                    val dir = if (raw.isEmpty()) cwd else resolvePath(cwd, raw)
                    if (!dir.exists()) return Pair("Папка не найдена: $dir", ToolStatus.ERROR)
                    // list() returns null for something that is not a directory or cannot be read,
                    // which is reported as no access; names sort in plain string order.
                    val names = dir.list()?.sorted()
                        ?: return Pair("Нет доступа к папке: $dir", ToolStatus.ERROR)
                    // Example: with 450 entries the first 300 are listed and a line reports 150
                    // more.
                    val limit = 300
                    // Directories get a trailing "/" so the model can tell them apart from files.
                    val shown = names.take(limit).map { n ->
                        if (File(dir, n).isDirectory) "$n/" else n
                    }.joinToString("\n")
                    val extra = if (names.size > limit) "\n…и ещё ${names.size - limit} записей" else ""
                    Pair("$dir:\n$shown$extra", ToolStatus.OK)
                }

                "delete_file" -> {
                    // The raw argument is checked before resolving, so an empty path cannot
                    // resolve to the working folder and delete it.
                    if (str("path").isBlank()) return Pair("Пустой путь.", ToolStatus.ERROR)
                    val path = resolvePath(cwd, str("path"))
                    if (!path.exists()) return Pair("Не существует: $path", ToolStatus.ERROR)
                    try {
                        withContext(Dispatchers.IO) {
                            // deleteRecursively can remove part of a tree and still return false,
                            // in which case an error is reported.
                            val ok = if (path.isDirectory) path.deleteRecursively() else path.delete()
                            if (ok) Pair("Удалено: $path", ToolStatus.OK)
                            else Pair("Не удалось удалить: $path", ToolStatus.ERROR)
                        }
                    } catch (e: CancellationException) { throw e } catch (e: Exception) {
                        Pair("Удаление $path: ${e.message}", ToolStatus.ERROR)
                    }
                }

                "move_file" -> {
                    val from = resolvePath(cwd, str("from"))
                    val to = resolvePath(cwd, str("to"))
                    if (!from.exists()) return Pair("Источник не найден: $from", ToolStatus.ERROR)
                    try {
                        withContext(Dispatchers.IO) {
                            to.parentFile?.mkdirs()
                            // renameTo is tried first; if it fails, for example across
                            // filesystems, the copy-then-delete branch runs.
                            if (!from.renameTo(to)) {
                                // By default copyRecursively throws on a failed entry, which the
                                // catch below turns into an error result.
                                from.copyRecursively(to, overwrite = true)
                                // return@withContext returns this Pair from the IO block, so the
                                // success line below is skipped.
                                if (!from.deleteRecursively()) return@withContext Pair("Скопировано, но источник не удалён: $from", ToolStatus.ERROR)
                            }
                            Pair("Перемещено: $from → $to", ToolStatus.OK)
                        }
                    } catch (e: CancellationException) { throw e } catch (e: Exception) {
                        Pair("Перемещение: ${e.message}", ToolStatus.ERROR)
                    }
                }

                "copy_file" -> {
                    val from = resolvePath(cwd, str("from"))
                    val to = resolvePath(cwd, str("to"))
                    if (!from.exists()) return Pair("Источник не найден: $from", ToolStatus.ERROR)
                    try {
                        withContext(Dispatchers.IO) {
                            to.parentFile?.mkdirs()
                            // overwrite = true replaces existing targets; directories are copied
                            // with their contents, files with copyTo.
                            if (from.isDirectory) from.copyRecursively(to, overwrite = true) else from.copyTo(to, overwrite = true)
                            Pair("Скопировано: $from → $to", ToolStatus.OK)
                        }
                    } catch (e: CancellationException) { throw e } catch (e: Exception) {
                        Pair("Копирование: ${e.message}", ToolStatus.ERROR)
                    }
                }

                "make_dir" -> {
                    val dir = resolvePath(cwd, str("path"))
                    try {
                        withContext(Dispatchers.IO) {
                            // mkdirs returns false when the folder already exists, so success is
                            // judged by isDirectory and an existing folder counts as created.
                            dir.mkdirs()
                            if (dir.isDirectory) Pair("Создана папка: $dir", ToolStatus.OK) else Pair("Не удалось создать папку: $dir", ToolStatus.ERROR)
                        }
                    } catch (e: CancellationException) { throw e } catch (e: Exception) {
                        Pair("Создание папки: ${e.message}", ToolStatus.ERROR)
                    }
                }

                "file_info" -> withContext(Dispatchers.IO) {
                    val path = resolvePath(cwd, str("path"))
                    // return@withContext leaves only the IO block, and its Pair becomes the result
                    // of execute.
                    if (!path.exists()) return@withContext Pair("Не существует: $path", ToolStatus.ERROR)
                    val info = buildString {
                        appendLine("Путь: $path")
                        // A path that exists but is neither a directory nor a regular file is
                        // reported as unknown.
                        appendLine("Тип: " + when { path.isDirectory -> "папка"; path.isFile -> "файл"; else -> "неизвестно" })
                        // Size is given only for files, because length() is not meaningful for
                        // directories.
                        if (path.isFile) appendLine("Размер: ${path.length()} байт")
                        // Date.toString formats the time in the device's default time zone.
                        appendLine("Изменён: " + Date(path.lastModified()))
                        appendLine("Скрытый: ${path.isHidden}")
                        // The r/w flags show what this app process can do, not the file's full
                        // permissions.
                        append("Доступен: r=${path.canRead()} w=${path.canWrite()}")
                    }
                    Pair(info, ToolStatus.OK)
                }

                else -> Pair("Неизвестный инструмент: ${call.name}", ToolStatus.ERROR)
            }
        }
    }
}
