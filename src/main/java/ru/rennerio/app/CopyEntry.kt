/*
 * Copies a file or folder tree through AndroidTools and maps its boolean result to a message and
 * status.
 */
package ru.rennerio.app

import java.io.File

internal fun copyEntry(from: File, to: File): Pair<String, ToolStatus> {
    return if (AndroidTools.copyRecursively(from, to)) {
        Pair("Скопировано: $from → $to", ToolStatus.OK)
    } else {
        Pair("Не удалось скопировать: $from → $to", ToolStatus.ERROR)
    }
}
