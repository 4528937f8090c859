/*
 * Maps chat message roles to their API strings.
 */
package ru.rennerio.app

enum class Role(val api: String) {
    USER("user"),
    ASSISTANT("assistant"),
    SYSTEM("system");

    companion object {
        /**
         * Compares against the lowercased enum name, not api; null or unknown input gives USER.
         */
        fun fromId(s: String?) = entries.firstOrNull { it.name.lowercase() == s } ?: USER
    }
}
