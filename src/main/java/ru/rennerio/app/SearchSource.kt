/*
 * Represents one web search result and converts it to and from a JSON object with title, url and
 * snippet keys.
 */
package ru.rennerio.app

import org.json.JSONException
import org.json.JSONObject

data class SearchSource(val title: String, val url: String, val snippet: String) {
    @Throws(JSONException::class)
    fun toJson() = JSONObject().put("title", title).put("url", url).put("snippet", snippet)

    companion object {
        // optString turns missing keys into empty strings instead of throwing.
        fun fromJson(o: JSONObject) = SearchSource(o.optString("title"), o.optString("url"), o.optString("snippet"))
    }
}
