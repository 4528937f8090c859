/*
 * Round-trips one provider's settings through JSONObject, and fromJson fills gaps: an empty id
 * gets a new random UUID and a missing enabled reads as true.
 */
package ru.rennerio.app

import java.util.UUID

import org.json.JSONObject

/** Конфиг одного источника. */
data class Provider(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val kind: ProviderKind,
    val baseURL: String,
    val apiKey: String? = null,
    val enabled: Boolean = true,
) {
    fun toJson() = JSONObject().apply {
        put("id", id); put("name", name); put("kind", kind.id); put("baseURL", baseURL)
        // A null apiKey is stored as JSONObject.NULL; fromJson turns that, a missing key or an
        // empty string back into null.
        put("apiKey", apiKey ?: JSONObject.NULL); put("enabled", enabled)
    }

    companion object {
        fun fromJson(o: JSONObject) = Provider(
            id = o.optString("id").ifEmpty { UUID.randomUUID().toString() },
            name = o.optString("name"),
            kind = ProviderKind.fromId(o.optString("kind").takeIf { it.isNotEmpty() }),
            baseURL = o.optString("baseURL"),
            apiKey = if (o.isNull("apiKey")) null else o.optString("apiKey").takeIf { it.isNotEmpty() },
            enabled = o.optBoolean("enabled", true),
        )
    }
}
