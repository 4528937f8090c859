/*
 * Lists reasoning effort levels, each with an id for storage and the API and a Russian title for
 * display.
 */
package ru.rennerio.app

enum class ReasoningEffort(val id: String, val title: String) {
    AUTO("auto", "Авто (по умолчанию сервера)"),
    NONE("none", "Выключены"),
    LOW("low", "Низкий"),
    MEDIUM("medium", "Средний"),
    HIGH("high", "Высокий");

    /** Значение для API; для AUTO — null. */
    val apiValue: String? get() = if (this == AUTO) null else id

    companion object {
        /**
         * Null or unknown ids fall back to AUTO, e.g. fromId("max") returns AUTO.
         */
        fun fromId(s: String?) = entries.firstOrNull { it.id == s } ?: AUTO
    }
}
