/*
 * Lists theme choices with their stored ids and Russian titles.
 */
package ru.rennerio.app

enum class ThemeOption(val id: String, val title: String) {
    SYSTEM("system", "Системная"),
    LIGHT("light", "Светлая"),
    DARK("dark", "Тёмная");

    companion object {
        /**
         * Null or unknown ids fall back to SYSTEM, e.g. fromId("sepia") returns SYSTEM.
         */
        fun fromId(s: String?) = entries.firstOrNull { it.id == s } ?: SYSTEM
    }
}
