/*
 * Holds one chat message, with optional generation metadata, search sources and tool calls, and
 * converts it to and from an org.json JSONObject. toJson writes every field under a fixed key, and
 * fromJson reads the same keys back. The nested SearchSource and ToolCall lists go through their
 * own toJson/fromJson.
 */
package ru.rennerio.app

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Сообщение чата с сериализацией в JSON и обратно.
 */
data class ChatMessage(
    val id: String = UUID.randomUUID().toString(),
    val role: Role,
    val content: String,
    val reasoning: String? = null,
    val modelID: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    /** Ошибка генерации. null = обычное сообщение. */
    val error: String? = null,
    val tokPerSec: Double? = null,
    val duration: Double? = null,
    val sources: List<SearchSource>? = null,
    val toolCalls: List<ToolCall>? = null,
) {
    /**
     * Every key is always written. Null values become JSONObject.NULL rather than being left out,
     * since org.json's put with a null value removes the key.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("role", role.name.lowercase())
        put("content", content)
        put("reasoning", reasoning ?: JSONObject.NULL)
        put("modelID", modelID ?: JSONObject.NULL)
        put("createdAt", createdAt)
        put("error", error ?: JSONObject.NULL)
        put("tokPerSec", tokPerSec ?: JSONObject.NULL)
        put("duration", duration ?: JSONObject.NULL)
        // Lists are serialized item by item. An empty list stays an empty array, distinct from
        // JSON null.
        put("sources", if (sources != null) JSONArray().also { a -> sources.forEach { a.put(it.toJson()) } } else JSONObject.NULL)
        put("toolCalls", if (toolCalls != null) JSONArray().also { a -> toolCalls.forEach { a.put(it.toJson()) } } else JSONObject.NULL)
    }

    companion object {
        /**
         * isNull is true for a missing key and for an explicit null, so absent optional fields
         * come back as null. A missing id gets a fresh UUID, and a missing createdAt gets the
         * current time. A non-array sources or toolCalls value makes getJSONArray throw
         * JSONException.
         */
        fun fromJson(o: JSONObject) = ChatMessage(
            id = o.optString("id").ifEmpty { UUID.randomUUID().toString() },
            role = Role.fromId(o.optString("role").ifEmpty { null }),
            content = o.optString("content"),
            reasoning = if (o.isNull("reasoning")) null else o.optString("reasoning"),
            modelID = if (o.isNull("modelID")) null else o.optString("modelID").ifEmpty { null },
            createdAt = o.optLong("createdAt", System.currentTimeMillis()),
            error = if (o.isNull("error")) null else o.optString("error").ifEmpty { null },
            tokPerSec = if (o.isNull("tokPerSec")) null else o.optDouble("tokPerSec"),
            duration = if (o.isNull("duration")) null else o.optDouble("duration"),
            sources = if (o.isNull("sources")) null else o.getJSONArray("sources").let { a -> (0 until a.length()).map { SearchSource.fromJson(a.getJSONObject(it)) } },
            toolCalls = if (o.isNull("toolCalls")) null else o.getJSONArray("toolCalls").let { a -> (0 until a.length()).map { ToolCall.fromJson(a.getJSONObject(it)) } },
        )
    }
}
