/*
 * Holds the app's chat, generation and agent settings as an immutable value and converts them to
 * and from an org.json object. toJson writes every field under a key of the same name, storing the
 * enum fields by their id and any unset numeric limit as JSON null. fromJson reads those keys back
 * and uses the constructor defaults for absent keys, so a round trip gives back equal settings.
 */
package ru.rennerio.app

import org.json.JSONObject

/** Настройки приложения. */
data class AppSettings(
    val theme: ThemeOption = ThemeOption.SYSTEM,
    val fontSize: Double = 14.0,
    val systemPrompt: String = "",
    val temperature: Double? = null,         // null = по умолчанию
    val topP: Double? = null,
    val maxTokens: Int? = null,
    /** Сколько последних сообщений уходит в модель. */
    val contextMessages: Int = 0,
    /** Enter отправляет сообщение. */
    val enterToSend: Boolean = true,
    /** Показывать блоки «Reasoning». */
    val showReasoning: Boolean = true,
    /** Сколько «размышлять» модели перед ответом. */
    val reasoningEffort: ReasoningEffort = ReasoningEffort.AUTO,
    /** Лимит шагов в агент-режиме. */
    val agentMaxSteps: Int = 99,
    /** Рабочая папка агента. */
    val agentWorkDir: String = "",
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("theme", theme.id)
        put("fontSize", fontSize)
        put("systemPrompt", systemPrompt)
        // A plain Kotlin null passed to put would remove the key, so JSONObject.NULL keeps the key
        // present as JSON null.
        put("temperature", temperature ?: JSONObject.NULL)
        put("topP", topP ?: JSONObject.NULL)
        put("maxTokens", maxTokens ?: JSONObject.NULL)
        put("contextMessages", contextMessages)
        put("enterToSend", enterToSend)
        put("showReasoning", showReasoning)
        put("reasoningEffort", reasoningEffort.id)
        put("agentMaxSteps", agentMaxSteps)
        put("agentWorkDir", agentWorkDir)
    }

    companion object {
        /**
         * isNull is true for both a missing key and JSON null, so either gives null. A non-numeric
         * value, such as "abc" for temperature, becomes NaN through optDouble. Empty or missing
         * enum ids become null before fromId is called.
         */
        fun fromJson(o: JSONObject): AppSettings = AppSettings(
            theme = ThemeOption.fromId(o.optString("theme").ifEmpty { null }),
            fontSize = o.optDouble("fontSize", 14.0),
            systemPrompt = o.optString("systemPrompt"),
            temperature = if (o.isNull("temperature")) null else o.optDouble("temperature"),
            topP = if (o.isNull("topP")) null else o.optDouble("topP"),
            maxTokens = if (o.isNull("maxTokens")) null else o.optInt("maxTokens"),
            contextMessages = o.optInt("contextMessages", 0),
            enterToSend = o.optBoolean("enterToSend", true),
            showReasoning = o.optBoolean("showReasoning", true),
            reasoningEffort = ReasoningEffort.fromId(o.optString("reasoningEffort").ifEmpty { null }),
            agentMaxSteps = o.optInt("agentMaxSteps", 99),
            agentWorkDir = o.optString("agentWorkDir"),
        )
    }
}
