/*
 * Deletes a file or folder tree through AndroidTools and maps its boolean result to a message and
 * status.
 */
package ru.rennerio.app

import java.io.File

/** Рекурсивное удаление файла или каталога. */
internal fun deleteEntry(path: File): Pair<String, ToolStatus> {
    return if (AndroidTools.deleteRecursively(path)) {
        Pair("Удалено: $path", ToolStatus.OK)
    } else {
        Pair("Не удалось удалить: $path", ToolStatus.ERROR)
    }
}
