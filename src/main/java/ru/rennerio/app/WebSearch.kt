/*
 * Downloads a web page and reduces its HTML to plain text. readPage runs on the IO dispatcher and
 * uses a lazily built OkHttp client. It rejects non-2xx and non-text responses, caps the body
 * size, and hands the decoded string to plainTextFromHTML. plainTextFromHTML applies a fixed order
 * of regex replacements through replaceMatches. Any failure other than cancellation yields null.
 */
package ru.rennerio.app

import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.job
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

// WebSearch.kt — чтение веб-страниц и преобразование HTML в обычный текст.

class WebSearch {

    companion object {

        private const val USER_AGENT = "Mozilla/5.0 (Linux; Android 14) HelpChatAndroid/1.1"

        // Читает страницу и возвращает её текст, обрезанный до maxChars; при любой ошибке — null.
        suspend fun readPage(urlString: String, maxChars: Int): String? = withContext(Dispatchers.IO) {
            // A prefix check only, so both http and https URLs pass.
            if (!urlString.startsWith("http")) return@withContext null
            val request = Request.Builder().url(urlString)
                .header("User-Agent", USER_AGENT)
                .header("Accept", "text/html,application/xhtml+xml;q=0.9,*/*;q=0.5")
                .get().build()
            // Отмена вызвавшей корутины отменяет HTTP-запрос.
            val call = pageClient.newCall(request)
            // The handler runs whenever this job completes, including normally after the response
            // has been read.
            coroutineContext.job.invokeOnCompletion { call.cancel() }
            try {
                // use closes the response on every exit, including the early returns inside.
                call.execute().use { resp ->
                    if (resp.code !in 200..299) return@withContext null
                    val ctype = resp.header("Content-Type") ?: ""
                    // Case-insensitive substring test, e.g. "text/plain" or
                    // "application/xhtml+xml" pass. A missing header becomes "" and is rejected.
                    if (!ctype.contains("html", true) && !ctype.contains("text", true)) return@withContext null
                    val body = resp.body ?: return@withContext null
                    // Разбираем не больше 2 000 000 байт страницы.
                    val raw = body.byteStream().readBytes().let { if (it.size > 2_000_000) it.copyOf(2_000_000) else it }
                    val html = String(raw, Charsets.UTF_8).ifEmpty { String(raw, Charsets.ISO_8859_1) }
                    val plain = plainTextFromHTML(html)
                    // take counts UTF-16 chars, so maxChars 0 returns an empty string, not null.
                    if (plain.isEmpty()) null else plain.take(maxChars)
                }
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation propagates instead of being swallowed by the
                // generic catch below.
                throw e
            } catch (e: Exception) {
                // Timeouts, I/O errors and calls cancelled through the handler above all end here
                // as null.
                null
            }
        }

        // Отдельный клиент для страниц со своими таймаутами.
        private val pageClient: OkHttpClient by lazy {
            // Redirects are followed, so the 2xx check applies to the final response.
            OkHttpClient.Builder()
                .connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(8, TimeUnit.SECONDS)
                .followRedirects(true)
                .build()
        }

        // HTML -> обычный текст: вырезаем script/style/noscript/svg/template и комментарии,
        // превращаем блочные теги в переводы строк, остальные теги убираем, раскодируем сущности,
        // сжимаем пробелы.
        fun plainTextFromHTML(html: String): String {
            var s = " $html "
            // The backreference makes the closing tag match the opening name. The lazy body stops
            // at the first such close.
            s = replaceMatches(s, "<(script|style|noscript|svg|template)[\\s\\S]*?</\\1>", " ")
            s = replaceMatches(s, "<!--[\\s\\S]*?-->", " ")
            s = replaceMatches(s, "<br\\s*/?>", "\n")
            // Only closing tags of these blocks become newlines. Their opening tags are removed by
            // the next step as ordinary tags.
            s = replaceMatches(s, "</(p|div|h[1-6]|li|tr|blockquote|section|article|header|footer|nav|form|table|dd|dt)>", "\n")
            // Any remaining tag becomes a space, e.g. "<b>x</b>" gives " x ".
            s = replaceMatches(s, "<[^>]+>", " ")
            val named = listOf(
                "&nbsp;" to " ", "&quot;" to "\"", "&apos;" to "'", "&lt;" to "<", "&gt;" to ">",
                "&mdash;" to "—", "&ndash;" to "–", "&hellip;" to "…", "&middot;" to "·",
                "&laquo;" to "«", "&raquo;" to "»", "&bdquo;" to "„", "&ldquo;" to "“",
                "&rdquo;" to "”", "&copy;" to "©", "&reg;" to "®", "&trade;" to "™",
                "&deg;" to "°", "&sect;" to "§", "&bull;" to "•", "&times;" to "×", "&minus;" to "−",
            )
            val entityRe = Regex("&#x([0-9a-fA-F]{1,6});|&#([0-9]{1,7});")
            // До трёх проходов, чтобы раскрыть многократно экранированные сущности.
            for (i in 0 until 3) {
                val before = s
                // Named entities match case-sensitively, so "&NBSP;" is left unchanged.
                for ((k, v) in named) s = replaceMatches(s, Regex.escape(k), v, ignoreCase = false)
                s = entityRe.replace(s) { m ->
                    val hex = m.groupValues[1]; val dec = m.groupValues[2]
                    val code = if (hex.isNotEmpty()) hex.toUIntOrNull(16) else dec.toUIntOrNull()
                    // Values above 0x10FFFF, e.g. "&#9999999;", stay as written.
                    if (code != null && code.toInt() in 0..0x10FFFF) String(Character.toChars(code.toInt())) else m.value
                }
                // &amp; is decoded last in each pass. "&amp;lt;" thus becomes "&lt;" in the first
                // pass and "<" in the second.
                s = replaceMatches(s, Regex.escape("&amp;"), "&", ignoreCase = false)
                // Stops early once a pass changes nothing.
                if (s == before) break
            }
            // Only spaces and tabs collapse here, so newlines survive.
            s = replaceMatches(s, "[ \\t]+", " ")
            s = replaceMatches(s, " ?\n ?", "\n")
            // Three or more newlines shrink to two, leaving at most one blank line.
            s = replaceMatches(s, "\n{3,}", "\n\n")
            return s.trim()
        }

        // Замена всех совпадений шаблона; по умолчанию без учёта регистра.
        private fun replaceMatches(
            input: String,
            pattern: String,
            replacement: String,
            ignoreCase: Boolean = true,
        ): String {
            // Case-insensitive matching lets the tag patterns catch forms like <SCRIPT> or <BR/>.
            val flags = if (ignoreCase) {
                setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
            } else {
                setOf(RegexOption.DOT_MATCHES_ALL)
            }
            // Замена через лямбду: replacement вставляется буквально, без $-подстановок.
            return Regex(pattern, flags).replace(input) { replacement }
        }
    }
}
