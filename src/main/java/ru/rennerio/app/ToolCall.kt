/*
 * Serializes a tool call to an org.json object and reads one back, storing status by its string id
 * and leaving absent result or duration as null.
 */
package ru.rennerio.app

import org.json.JSONObject

// ToolCall.kt — вызов инструмента: аргументы, результат, статус и длительность.

data class ToolCall(
    val id: String,
    val name: String,
    val arguments: String,
    val result: String? = null,
    val status: ToolStatus = ToolStatus.RUNNING,
    val duration: Double? = null,
) {
    // Отсутствующие result и duration пишутся как JSON null, а не пропускаются.
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("name", name)
        put("arguments", arguments)
        put("result", result ?: JSONObject.NULL)
        put("status", status.id)
        put("duration", duration ?: JSONObject.NULL)
    }

    companion object {
        /**
         * Missing id, name or arguments read as empty strings. isNull is also true for an absent
         * key, so a missing result or duration gives null. An empty status falls back to RUNNING
         * through fromId. A non-numeric duration reads as NaN.
         */
        fun fromJson(o: JSONObject): ToolCall = ToolCall(
            id = o.optString("id"),
            name = o.optString("name"),
            arguments = o.optString("arguments"),
            result = if (o.isNull("result")) null else o.optString("result"),
            status = ToolStatus.fromId(o.optString("status").ifEmpty { null }),
            duration = if (o.isNull("duration")) null else o.optDouble("duration"),
        )
    }
}
