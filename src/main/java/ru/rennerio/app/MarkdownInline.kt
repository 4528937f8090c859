/*
 * Converts inline markdown to a styled AnnotatedString by scanning characters left to right.
 * annotated creates a builder and passes it to appendInline, which collects ordinary characters in
 * a buffer. That buffer is flushed as one base-styled span whenever a marker that has a matching
 * closer starts code, a link, bold, italic or strikethrough. Bold, italic and strikethrough
 * contents are parsed by recursive calls into the same builder, so they nest; code and link text
 * are appended unparsed.
 */
package ru.rennerio.app

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.TextUnit

/**
 * Минимальный рендер инлайн-markdown в [AnnotatedString]: **жирный**, *курсив*,
 * `код`, ~~зачёркнутый~~, [ссылка](url).
 */
object MarkdownInline {

    /** Тег кликабельной ссылки в [AnnotatedString.getStringAnnotations]. */
    const val TAG_URL = "url"

    /**
     * @param codeBg/codeText — фон/цвет инлайн-`кода`.
     * @param linkColor — цвет ссылки; ссылка помечается аннотацией [TAG_URL].
     */
    fun annotated(
        source: String,
        baseColor: Color,
        codeBg: Color,
        codeText: Color,
        linkColor: Color,
        size: TextUnit,
        monoSize: TextUnit,
    ): AnnotatedString {
        val b = AnnotatedString.Builder()
        appendInline(b, source, baseColor, codeBg, codeText, linkColor, size, monoSize)
        return b.toAnnotatedString()
    }

    private fun appendInline(
        b: AnnotatedString.Builder, s: String, baseColor: Color,
        codeBg: Color, codeText: Color, linkColor: Color, size: TextUnit, monoSize: TextUnit,
    ) {
        val cs = s.toCharArray()
        // Groups consecutive unstyled characters into one span rather than one per character.
        val plain = StringBuilder()

        // Must run before every styled append, so the output keeps the source order.
        fun flush() {
            if (plain.isEmpty()) return
            b.addStyle(SpanStyle(color = baseColor, fontSize = size), b.length, b.length + plain.length)
            b.append(plain.toString()); plain.setLength(0)
        }

        var i = 0
        while (i < cs.size) {
            when {
                // Code wins over the other markers and its contents are not parsed, so "`**x**`"
                // keeps its stars; an unmatched backtick falls to plain text.
                cs[i] == '`' && findClose(cs, i + 1, '`') != null -> {
                    val endT = findClose(cs, i + 1, '`')!!
                    flush()
                    // The slice excludes both backticks, so for "`ab`" with i=0 and endT=3 it
                    // takes 2 chars from index 1.
                    val txt = String(cs, i + 1, endT - i - 1).trim()
                    b.pushStyle(SpanStyle(color = codeText, fontSize = monoSize,
                        fontFamily = FontFamily.Monospace, background = codeBg))
                    b.append(txt); b.pop()
                    i = endT + 1
                }
                // [текст](url) — ссылкой становится только url, начинающийся с "http"
                cs[i] == '[' && findClose(cs, i + 1, ']') != null &&
                    (findClose(cs, i + 1, ']')!! + 1 < cs.size) &&
                    cs[findClose(cs, i + 1, ']')!! + 1] == '(' &&
                    findClose(cs, findClose(cs, i + 1, ']')!! + 2, ')') != null -> {
                    val endText = findClose(cs, i + 1, ']')!!
                    val endUrl = findClose(cs, endText + 2, ')')!!
                    val text = String(cs, i + 1, endText - i - 1)
                    val url = String(cs, endText + 2, endUrl - endText - 2).trim()
                    // The annotation is pushed before the style and popped after it, so the
                    // clickable range is exactly the link text. For a url without "http", only '['
                    // is emitted, and the scan resumes inside the brackets.
                    if (url.startsWith("http")) {
                        flush()
                        b.pushStringAnnotation(TAG_URL, url)
                        b.pushStyle(SpanStyle(color = linkColor, fontSize = size, textDecoration = TextDecoration.Underline))
                        b.append(text); b.pop(); b.pop()
                        i = endUrl + 1
                    } else {
                        // Не http(s) — литеральный текст, без ссылки.
                        plain.append(cs[i]); i++
                    }
                }
                // Bold is checked before italic, so '**' is not read as two italic markers; for
                // "**a**", endB=3 and the scan resumes at 5.
                cs[i] == '*' && i + 1 < cs.size && cs[i + 1] == '*' && indexOfDouble(cs, i + 2, '*') != null -> {
                    val endB = indexOfDouble(cs, i + 2, '*')!!
                    flush()
                    b.pushStyle(SpanStyle(color = baseColor, fontSize = size, fontWeight = FontWeight.Bold))
                    // The recursive call lets bold hold code, links or italics, and the bold style
                    // wraps every span it adds.
                    appendInline(b, String(cs, i + 2, endB - i - 2), baseColor, codeBg, codeText, linkColor, size, monoSize)
                    b.pop()
                    i = endB + 2
                }
                (cs[i] == '*' || cs[i] == '_') && (i + 1 >= cs.size || cs[i + 1] != cs[i]) &&
                    findClose(cs, i + 1, cs[i]) != null && findClose(cs, i + 1, cs[i])!! > i + 1 -> {
                    // The closer is the next unescaped matching character, so "_a_b" italicises
                    // 'a' and resumes at index 3.
                    val end = findClose(cs, i + 1, cs[i])!!
                    flush()
                    b.pushStyle(SpanStyle(color = baseColor, fontSize = size, fontStyle = FontStyle.Italic))
                    appendInline(b, String(cs, i + 1, end - i - 1), baseColor, codeBg, codeText, linkColor, size, monoSize)
                    b.pop()
                    i = end + 1
                }
                // Strikethrough needs '~~' on both sides; a single '~' stays plain.
                cs[i] == '~' && i + 1 < cs.size && cs[i + 1] == '~' && indexOfDouble(cs, i + 2, '~') != null -> {
                    val endS = indexOfDouble(cs, i + 2, '~')!!
                    flush()
                    b.pushStyle(SpanStyle(color = baseColor, fontSize = size, textDecoration = TextDecoration.LineThrough))
                    appendInline(b, String(cs, i + 2, endS - i - 2), baseColor, codeBg, codeText, linkColor, size, monoSize)
                    b.pop()
                    i = endS + 2
                }
                // A backslash emits the next character with no marker check; a trailing backslash
                // goes to the else branch.
                cs[i] == '\\' && i + 1 < cs.size -> { plain.append(cs[i + 1]); i += 2 }
                else -> { plain.append(cs[i]); i++ }
            }
        }
        // Emits any text left after the last marker.
        flush()
    }

    /**
     * Returns the first unescaped c at or after start, or null; a backslash skips itself and the
     * next char.
     */
    private fun findClose(cs: CharArray, start: Int, c: Char): Int? {
        var j = start
        while (j < cs.size) {
            if (cs[j] == '\\') { j += 2; continue }
            if (cs[j] == c) return j
            j++
        }
        return null
    }

    /**
     * Escapes are not honoured here, so an escaped star before another star still closes bold.
     */
    private fun indexOfDouble(cs: CharArray, start: Int, c: Char): Int? {
        var j = start
        // The loop stops one short of the end so that j+1 stays in range; inputs shorter than two
        // chars return null.
        while (j < cs.size - 1) {
            if (cs[j] == c && cs[j + 1] == c) return j
            j++
        }
        return null
    }
}
