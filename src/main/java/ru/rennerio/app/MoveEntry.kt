/*
 * Moves or renames an entry, trying a plain rename first and falling back to copy then delete.
 */
package ru.rennerio.app

import java.io.File

/** Перемещение/переименование. */
internal fun moveEntry(from: File, to: File): Pair<String, ToolStatus> {
    to.parentFile?.mkdirs()
    if (from.renameTo(to)) {
        return Pair("Перемещено: $from → $to", ToolStatus.OK)
    }
    // Fallback: копирование + удаление
    if (AndroidTools.copyRecursively(from, to) && AndroidTools.deleteRecursively(from)) {
        return Pair("Перемещено (копированием): $from → $to", ToolStatus.OK)
    }
    return Pair("Не удалось переместить: $from → $to", ToolStatus.ERROR)
}
