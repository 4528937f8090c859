/*
 * Reads the start of a file as UTF-8 text and returns it, cut to maxChars, with a status for the
 * tool caller.
 */
package ru.rennerio.app

import java.io.File
import java.nio.ByteBuffer
import java.nio.CharBuffer

/** Чтение текстового файла (до maxChars символов). */
internal fun readTextFile(path: File, maxChars: Int): Pair<String, ToolStatus> {
    val bytes = path.inputStream().use { input ->
        val buf = ByteArray(400000)
        // One read call fills at most 400000 bytes, and the -1 returned for an empty file becomes
        // an empty array.
        val n = input.read(buf)
        if (n < 0) ByteArray(0) else buf.copyOf(n)
    }
    // Bytes that are not UTF-8 reject the file; a sequence cut by the 400000-byte limit does not,
    // and a leading byte order mark is dropped.
    val chars = CharBuffer.allocate(bytes.size)
    if (Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes), chars, bytes.size < 400000).isError) {
        return Pair("Файл не текстовый (UTF-8 не декодируется): $path", ToolStatus.ERROR)
    }
    val head = chars.flip().toString().removePrefix("\uFEFF")
    // Example: maxChars 5 and 8 decoded chars give the first 5 chars plus a note with the total 8.
    val out = head.take(maxChars) + if (head.length > maxChars) "\n…(обрезано, всего ${head.length} символов)" else ""
    return Pair(out, ToolStatus.OK)
}
