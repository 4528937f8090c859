/*
 * Overwrites a file with UTF-8 text, creating missing parent folders first, and reports the size
 * written.
 */
package ru.rennerio.app

import java.io.File

/** Запись текстового файла (перезапись). */
internal fun writeTextFile(path: File, content: String): Pair<String, ToolStatus> {
    path.parentFile?.mkdirs()
    path.writeText(content, Charsets.UTF_8)
    // Counts UTF-8 bytes, not chars: "ё" counts as two.
    val bytes = content.toByteArray(Charsets.UTF_8).size
    return Pair("Записано $bytes байт в $path", ToolStatus.OK)
}
