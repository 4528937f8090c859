/*
 * Holds a saved chat and its JSON round trip. toJson writes every field plus a messages array,
 * with each message serialized by ChatMessage, and fromJson reads it back with defaults for
 * missing fields.
 */
package ru.rennerio.app

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/** Сохраняемый чат: история диалогов хранится как JSON. */
data class Conversation(
    val id: String = UUID.randomUUID().toString(),
    val title: String = "Новый чат",
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val pinned: Boolean = false,
    val modelID: String? = null,
    val providerID: String? = null,
    val messages: List<ChatMessage> = emptyList(),
    val agentMode: Boolean = false,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("title", title)
        put("createdAt", createdAt)
        put("updatedAt", updatedAt)
        put("pinned", pinned)
        // Null IDs are written as JSON null, so the isNull check in fromJson restores them as
        // null.
        put("modelID", modelID ?: JSONObject.NULL)
        put("providerID", providerID ?: JSONObject.NULL)
        put("agentMode", agentMode)
        put("messages", JSONArray().also { ja -> messages.forEach { ja.put(it.toJson()) } })
    }

    companion object {
        /**
         * A missing id gets a fresh random UUID, so a record without one gets a new id on every
         * load; missing timestamps become the current time. An empty modelID or providerID reads
         * as null, and getJSONObject throws if a messages element is not an object.
         */
        fun fromJson(o: JSONObject): Conversation = Conversation(
            id = o.optString("id").ifEmpty { UUID.randomUUID().toString() },
            title = o.optString("title").ifEmpty { "Новый чат" },
            createdAt = o.optLong("createdAt", System.currentTimeMillis()),
            updatedAt = o.optLong("updatedAt", System.currentTimeMillis()),
            pinned = o.optBoolean("pinned", false),
            modelID = if (o.isNull("modelID")) null else o.optString("modelID").takeIf { it.isNotEmpty() },
            providerID = if (o.isNull("providerID")) null else o.optString("providerID").takeIf { it.isNotEmpty() },
            messages = (o.optJSONArray("messages") ?: JSONArray()).let { ja ->
                (0 until ja.length()).map { ChatMessage.fromJson(ja.getJSONObject(it)) }
            },
            agentMode = o.optBoolean("agentMode", false),
        )
    }
}
