/*
 * Reads the start of a file as UTF-8 text and returns it, cut to maxChars, with a status for the
 * tool caller.
 */
package ru.rennerio.app

import java.io.File

/** Чтение текстового файла (до maxChars символов). */
internal fun readTextFile(path: File, maxChars: Int): Pair<String, ToolStatus> {
    val bytes = path.inputStream().use { input ->
        val buf = ByteArray(400000)
        // One read call fills at most 400000 bytes, and the -1 returned for an empty file becomes
        // an empty array.
        val n = input.read(buf)
        if (n < 0) ByteArray(0) else buf.copyOf(n)
    }
    val head = String(bytes, Charsets.UTF_8)
    if (bytes.size >= 3 && bytes[0] == 0xEF.toByte() && bytes[1] == 0xBB.toByte() && bytes[2] == 0xBF.toByte()) {
        return Pair("Файл не текстовый (UTF-8 не декодируется): $path", ToolStatus.ERROR)
    }
    // Example: maxChars 5 and 8 decoded chars give the first 5 chars plus a note with the total 8.
    val out = head.take(maxChars) + if (head.length > maxChars) "\n…(обрезано, всего ${head.length} символов)" else ""
    return Pair(out, ToolStatus.OK)
}
