package ru.rennerio.app

// ToolStatus.kt — статус вызова инструмента; неизвестный id читается как RUNNING.

enum class ToolStatus(val id: String) {
    RUNNING("running"), OK("ok"), ERROR("error");
    companion object {
        fun fromId(s: String?): ToolStatus = values().firstOrNull { it.id == s } ?: RUNNING
    }
}
