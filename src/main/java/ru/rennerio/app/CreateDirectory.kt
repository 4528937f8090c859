/*
 * Creates a folder with its parents and treats a folder that already exists as success.
 */
package ru.rennerio.app

import java.io.File

/** mkdirs (папка может уже существовать — это не ошибка). */
internal fun createDirectory(path: File): Pair<String, ToolStatus> {
    // mkdirs returns false for an existing folder, so isDirectory covers that case.
    if (path.mkdirs() || path.isDirectory) {
        return Pair("Папка готова: $path", ToolStatus.OK)
    }
    return Pair("Не удалось создать папку: $path", ToolStatus.ERROR)
}
