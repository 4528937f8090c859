package ru.rennerio.app

// ToolCallFragment.kt — фрагмент вызова инструмента: id, имя и кусок аргументов.

data class ToolCallFragment(
    val id: String?,
    val name: String?,
    val argsChunk: String?,
)
