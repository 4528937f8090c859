/*
 * Sends chat traffic to four kinds of model servers (OpenAI-compatible, Ollama, Anthropic and
 * Gemini) and turns their different wire formats into one stream of StreamDelta values. streamChat
 * picks the endpoint and payload builder from provider.kind, and newRequest adds that kind's auth
 * headers. The one shared client executes the call, and each response line goes to the matching
 * parse function, whose LineEvent is passed to onDelta until Done or end of body. fetchModels and
 * completeOneShot follow the same steps: normalize the base, build, execute, then check the status
 * with requireOk. Cancelling the coroutine cancels the OkHttp call, and that surfaces as
 * CancellationException, while other failures become ChatServiceError. mergeToolCallFragments
 * folds the per-index tool-call fragments from parseOpenAIDataLine into whole calls.
 */
package ru.rennerio.app

import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** Сетевой слой чата: OpenAI-совместимые API, Ollama, Anthropic и Gemini.
 *  OkHttp + SSE + отмена вместе с Job. */
class ChatService {
    companion object {
        /**
         * JSON media type attached to every request body built by newRequest.
         */
        private val JSON_MT = "application/json".toMediaType()

        // Один клиент на процесс: одинаковые параметры таймаута + общий пул соединений/потоков.
        internal val client: OkHttpClient by lazy {
            // OkHttp applies the read timeout to each wait between reads, so a streamed reply may
            // stay silent for up to 600 s before the call fails. Connecting and writing get
            // shorter limits. fetchModels, streamChat and completeOneShot all send through this
            // instance.
            OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(600, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build()
        }

        /**
         * Trims whitespace and then every trailing slash, so " a/b// " becomes "a/b". Callers
         * append paths such as "/models" right after it, so there is never a double slash.
         */
        fun normalizedBase(base: String): String =
            base.trim().trimEnd('/')

        /** base для Anthropic API: гарантируем суффикс /v1. */
        fun anthropicAPIBase(base: String) = if (base.endsWith("/v1")) base else "$base/v1"

        /**
         * Returns an unbuilt builder, which callers finish with build(). The auth style follows
         * kind, which defaults to the OpenAI Bearer header.
         */
        internal fun newRequest(
            url: String,
            method: String = "GET",
            body: String? = null,
            apiKey: String? = null,
            kind: ProviderKind = ProviderKind.OPENAI,
        ): Request.Builder {
            val b = Request.Builder().url(url)
            if (body != null) {
                val req = body.toRequestBody(JSON_MT)
                when (method) { "GET" -> b.get(); else -> b.method(method, req) }
            } else if (method == "GET") b.get()
            // An empty key counts as no key, so no auth header is added at all.
            val key = apiKey?.takeIf { it.isNotEmpty() }
            when (kind) {
                ProviderKind.ANTHROPIC -> {
                    key?.let { b.header("x-api-key", it) }
                    // Anthropic requests always carry this version header, even when no key is
                    // set.
                    b.header("anthropic-version", "2023-06-01")
                }
                // fetchModels, streamChat and completeOneShot append the Gemini key to the URL
                // themselves.
                ProviderKind.GEMINI -> Unit // ключ в query-параметре (?key=… / &key=…), не в заголовке
                else -> key?.let { b.header("Authorization", "Bearer $it") }
            }
            return b
        }

        /** GET-запрос; сетевой вызов отменяется вместе с корутиной. */
        internal suspend fun get(url: String, apiKey: String?, kind: ProviderKind): Pair<Int, String> {
            // Returns the status and the full body text without judging the status; callers pass
            // both to requireOk. A missing body becomes an empty string.
            val call = client.newCall(newRequest(url, apiKey = apiKey, kind = kind).build())
            // The handler runs as soon as the enclosing job is cancelled, or when it completes. If
            // the coroutine is cancelled while execute() is blocked, this cancel call aborts the
            // request.
            @OptIn(InternalCoroutinesApi::class) coroutineContext.job.invokeOnCompletion(onCancelling = true) { call.cancel() }
            try {
                call.execute().use { resp ->
                    return resp.code to (resp.body?.string().orEmpty())
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown as CancellationException so the catch below does not
                // report it as a network error.
                throw CancellationException()
            } catch (e: Exception) {
                // Any other failure, such as a refused connection or a read timeout, becomes
                // ChatServiceError. It carries the exception message or, if that is null, the
                // exception's class name.
                throw ChatServiceError("Сеть: ${e.message ?: e.javaClass.simpleName}")
            }
        }

        internal fun requireOk(code: Int, body: String) {
            // Only 200..299 passes. For a 401, for example, the error text is "HTTP 401: "
            // followed by at most the first 500 characters of the body.
            if (code !in 200..299) throw ChatServiceError("HTTP $code: ${body.take(500)}")
        }

        /** GET {base}/models. Для Ollama — собственный API {base}/api/tags. */
        suspend fun fetchModels(provider: Provider): List<ModelInfo> = withContext(Dispatchers.IO) {
            // Each branch sends one GET through get and rejects a non-2xx status via requireOk. It
            // skips entries that are not objects or lack a non-empty id, and a response without
            // the expected array yields an empty list.
            val base = normalizedBase(provider.baseURL)
            when (provider.kind) {
                ProviderKind.OLLAMA -> {
                    // Ollama lists models at /api/tags rather than /models, and identifies them by
                    // "name".
                    val (code, body) = get("$base/api/tags", provider.apiKey, provider.kind)
                    requireOk(code, body)
                    val models = (JSONObject(body).optJSONArray("models") ?: JSONArray()).let { a ->
                        (0 until a.length()).mapNotNull { i ->
                            val id = a.optJSONObject(i)?.optString("name")?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                            // Ollama and Anthropic entries carry no context size here, so the
                            // third field is null.
                            ModelInfo(id, provider.id, null)
                        }
                    }
                    models
                }
                ProviderKind.ANTHROPIC -> {
                    // anthropicAPIBase adds /v1 unless base already ends with it, so both "x" and
                    // "x/v1" reach "x/v1/models".
                    val (code, body) = get("${anthropicAPIBase(base)}/models", provider.apiKey, ProviderKind.ANTHROPIC)
                    requireOk(code, body)
                    val data = JSONObject(body).optJSONArray("data") ?: JSONArray()
                    (0 until data.length()).mapNotNull { i ->
                        val id = data.optJSONObject(i)?.optString("id")?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                        ModelInfo(id, provider.id, null)
                    }
                }
                ProviderKind.GEMINI -> {
                    var url = "$base/models"
                    // The key goes into the query string because newRequest sends no header for
                    // Gemini. It starts with '?' since this URL has no query yet.
                    provider.apiKey?.takeIf { it.isNotEmpty() }?.let { url += "?key=$it" }
                    val (code, body) = get(url, provider.apiKey, ProviderKind.GEMINI)
                    requireOk(code, body)
                    val models = JSONObject(body).optJSONArray("models") ?: JSONArray()
                    (0 until models.length()).mapNotNull { i ->
                        // убираем префикс "models/" из имени модели
                        val id = models.optJSONObject(i)?.optString("name")?.takeIf { it.isNotEmpty() }?.removePrefix("models/")
                            ?: return@mapNotNull null
                        // Example: name "models/foo" gives id "foo"; a name without the prefix is
                        // kept as is.
                        ModelInfo(id, provider.id, null)
                    }
                }
                ProviderKind.OPENAI -> {
                    val (code, body) = get("$base/models", provider.apiKey, ProviderKind.OPENAI)
                    requireOk(code, body)
                    val data = JSONObject(body).optJSONArray("data") ?: JSONArray()
                    (0 until data.length()).mapNotNull { i ->
                        val m = data.optJSONObject(i) ?: return@mapNotNull null
                        val id = m.optString("id").takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                        // размер контекста из meta.n_ctx, если сервер его отдаёт; иначе null
                        val n = m.optJSONObject("meta")?.optInt("n_ctx")?.takeIf { it > 0 }
                        // optInt returns 0 when n_ctx is missing, and takeIf turns 0 or any
                        // negative value into null. A missing meta object also gives null.
                        ModelInfo(id, provider.id, n)
                    }
                }
            }
        }

        /** Потоковый ответ ассистента. Формат запроса и разбор строк — по provider.kind;
         *  onDelta вызывается для каждой дельты по порядку. */
        suspend fun streamChat(
            provider: Provider,
            model: String,
            messages: List<OutboundMessage>,
            temperature: Double?,
            topP: Double?,
            maxTokens: Int?,
            reasoningEffort: String? = null,
            tools: List<JSONObject>? = null,
            onDelta: suspend (StreamDelta) -> Unit,
        ) = withContext(Dispatchers.IO) {
            // Runs on Dispatchers.IO because execute() and readUtf8Line block. onDelta is
            // therefore also invoked on that dispatcher, once per delta, in arrival order.
            val base = normalizedBase(provider.baseURL)

            // The third element equals provider.kind in every branch; newRequest uses it to choose
            // the auth header.
            val (url, payload, kind) = when (provider.kind) {
                ProviderKind.OPENAI -> Triple(
                    "$base/chat/completions",
                    openAIPayload(model, messages, temperature, topP, maxTokens, reasoningEffort, tools),
                    ProviderKind.OPENAI,
                )
                ProviderKind.OLLAMA -> Triple(
                    "$base/api/chat",
                    ollamaPayload(model, messages, temperature, topP, maxTokens, reasoningEffort),
                    provider.kind,
                )
                ProviderKind.ANTHROPIC -> Triple(
                    "${anthropicAPIBase(base)}/messages",
                    anthropicPayload(model, messages, temperature, topP, maxTokens),
                    ProviderKind.ANTHROPIC,
                )
                ProviderKind.GEMINI -> {
                    // alt=sse — ответ потоком SSE; ключ передаётся в query-параметре.
                    var u = "$base/models/$model:streamGenerateContent?alt=sse"
                    // alt=sse already opened the query, so the key is joined with '&'. The
                    // non-streaming Gemini URLs in fetchModels and completeOneShot use '?'
                    // instead.
                    provider.apiKey?.takeIf { it.isNotEmpty() }?.let { u += "&key=$it" }
                    Triple(u, geminiPayload(model, messages, temperature, topP, maxTokens), ProviderKind.GEMINI)
                }
            }

            // Every provider is called with POST and the JSON body from the matching payload
            // function.
            val req = newRequest(url, "POST", payload.toString(), provider.apiKey, kind).build()
            val call = client.newCall(req)
            // Cancelling the coroutine cancels the call, which makes a blocked read throw. The
            // generic catch below sees call.isCanceled() and reports that as cancellation.
            @OptIn(InternalCoroutinesApi::class) coroutineContext.job.invokeOnCompletion(onCancelling = true) { call.cancel() }
            try {
                call.execute().use { resp ->
                    if (resp.code !in 200..299) {
                        // The body is read only on a non-2xx status, and the thrown message keeps
                        // at most its first 500 characters.
                        val body = resp.body?.string().orEmpty()
                        throw ChatServiceError("HTTP ${resp.code}: ${body.take(500)}")
                    }
                    // A response with no body ends the stream quietly, with no deltas and no
                    // error.
                    val source = resp.body?.source() ?: return@use
                    while (true) {
                        // This only notices cancellation between lines; a read stuck inside
                        // readUtf8Line is broken by call.cancel instead.
                        coroutineContext.ensureActive() // CancellationException при отмене
                        // End of body ends the loop even if no Done event arrived. For Gemini this
                        // is the only way the loop ends, because its parser never yields Done.
                        val line = source.readUtf8Line() ?: break // null = EOF
                        val ev = when (provider.kind) {
                            ProviderKind.OPENAI -> parseOpenAIDataLine(line)
                            ProviderKind.OLLAMA -> parseOllamaLine(line)
                            ProviderKind.ANTHROPIC -> parseAnthropicDataLine(line)
                            // parseGeminiDataLine returns a bare StreamDelta, so it is wrapped
                            // into a LineEvent here.
                            ProviderKind.GEMINI -> parseGeminiDataLine(line)?.let { LineEvent.Delta(it) }
                        }
                        // null covers blank lines, SSE comments, ignored event types and
                        // unparseable JSON; all are skipped without stopping the stream.
                        when (ev) {
                            null -> Unit
                            LineEvent.Done -> break
                            is LineEvent.Delta -> onDelta(ev.delta)
                        }
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown unchanged so the general handler below does not turn cancellation into
                // a network error.
                throw e
            } catch (e: ChatServiceError) {
                // A ChatServiceError from the status check passes through unchanged instead of
                // being wrapped a second time as "Сеть: …".
                throw e
            } catch (e: Exception) {
                // ошибка из-за отмены вызова — превращаем в CancellationException
                if (call.isCanceled()) throw CancellationException()
                throw ChatServiceError("Сеть: ${e.message ?: e.javaClass.simpleName}")
            }
        }

        // --- OpenAI-compat ---

        fun openAIMessageJson(m: OutboundMessage): JSONObject = JSONObject().apply {
            // Content is always written, even when empty. tool_calls and tool_call_id are added
            // only when present, so a plain message carries just role and content.
            put("role", m.role)
            put("content", m.content)
            // вызовы инструментов ассистента
            if (m.toolCalls.isNotEmpty()) {
                put("tool_calls", JSONArray().apply {
                    for (c in m.toolCalls) put(JSONObject().apply {
                        put("id", c.id)
                        put("type", "function")
                        // arguments is sent as the accumulated string, not as a parsed JSON
                        // object.
                        put("function", JSONObject().apply { put("name", c.name); put("arguments", c.arguments) })
                    })
                })
            }
            // результат инструмента ссылается на его вызов
            m.toolCallID?.let { put("tool_call_id", it) }
        }

        internal fun openAIPayload(
            model: String,
            messages: List<OutboundMessage>,
            temperature: Double?,
            topP: Double?,
            maxTokens: Int?,
            reasoningEffort: String?,
            tools: List<JSONObject>?,
        ) = JSONObject().apply {
            // stream is always true here. The optional sampling fields are omitted when null
            // rather than sent as JSON null.
            put("model", model)
            put("messages", JSONArray().apply { for (m in messages) put(openAIMessageJson(m)) })
            put("stream", true)
            if (temperature != null) put("temperature", temperature)
            if (topP != null) put("top_p", topP)
            if (maxTokens != null) put("max_tokens", maxTokens)
            if (reasoningEffort != null) put("reasoning_effort", reasoningEffort)
            // An empty tools list is treated like null, so no tools key is sent.
            if (!tools.isNullOrEmpty()) put("tools", JSONArray().apply { for (t in tools) put(t) })
        }

        /**
         * Returns Done for the [DONE] sentinel, a Delta built from choices[0].delta when there is
         * something to show, and otherwise null. Lines without the "data:" prefix, such as SSE
         * comments or event names, are ignored.
         */
        fun parseOpenAIDataLine(line: String): LineEvent? {
            val t = line.trim()
            if (!t.startsWith("data:")) return null
            // drop(5) removes "data:", and trim strips the optional space, so both "data: {...}"
            // and "data:{...}" work.
            val payload = t.drop(5).trim()
            if (payload == "[DONE]") return LineEvent.Done
            // Malformed JSON is skipped rather than failing the whole stream.
            val obj = try { JSONObject(payload) } catch (_: Exception) { return null }
            val choices = obj.optJSONArray("choices") ?: return null
            val choice = choices.optJSONObject(0) ?: return null
            // A chunk with no delta object is still checked for finish_reason and error.
            val delta = choice.optJSONObject("delta") ?: JSONObject()
            // optString with a "" default plus ifEmpty turns both a missing and an empty field
            // into null.
            val content = delta.optString("content", "").ifEmpty { null }
            // рассуждения: reasoning_content, иначе reasoning
            val reasoning = delta.optString("reasoning_content", "").ifEmpty { null }
                ?: delta.optString("reasoning", "").ifEmpty { null }

            // дельты инструментов (keyed by index)
            var toolFrags: Map<Int, ToolCallFragment>? = null
            delta.optJSONArray("tool_calls")?.let { tcs ->
                val out = LinkedHashMap<Int, ToolCallFragment>()
                for (i in 0 until tcs.length()) {
                    val tc = tcs.optJSONObject(i) ?: continue
                    // Fragments are keyed by index, defaulting to 0. If two entries in one chunk
                    // share an index, only the last is kept.
                    val idx = tc.optInt("index", 0)
                    val fn = tc.optJSONObject("function")
                    out[idx] = ToolCallFragment(
                        id = tc.optString("id", "").ifEmpty { null },
                        name = fn?.optString("name", "")?.ifEmpty { null },
                        argsChunk = fn?.optString("arguments", "")?.ifEmpty { null },
                    )
                }
                // toolFrags stays null unless at least one fragment object was read, which the
                // emptiness check below relies on.
                if (out.isNotEmpty()) toolFrags = out
            }
            // finish_reason is only passed along in the delta; it does not stop streamChat's loop,
            // which ends on [DONE] or end of body.
            val finish = choice.optString("finish_reason", "").ifEmpty { null }

            // Example: a first chunk whose delta holds only role "assistant" has none of the four
            // fields, so it yields null unless the object also has an error message.
            return if (content == null && reasoning == null && toolFrags == null && finish == null) {
                // пустая дельта, но есть error — явное сообщение вместо тишины
                val err = obj.optJSONObject("error")?.optString("message")?.ifEmpty { null }
                // The error text starts on a new line so it does not run into text already shown.
                if (err != null) LineEvent.Delta(StreamDelta("\n⚠️ $err")) else null
            } else {
                LineEvent.Delta(StreamDelta(content, reasoning, toolFrags, finish))
            }
        }

        /** Накапливает фрагменты вызовов инструментов по индексу: id заменяется,
         *  name и arguments дописываются. */
        fun mergeToolCallFragments(calls: MutableMap<Int, ToolCall>, frags: Map<Int, ToolCallFragment>) {
            // Example for index 0: fragments {id "c1", name "get_", args "{"} and then {name
            // "time", args "}"} leave id "c1", name "get_time" and arguments "{}".
            val seedNoID = "" // пустой id до прихода настоящего
            for ((idx, f) in frags) {
                val existing = calls[idx] ?: ToolCall(id = seedNoID, name = "", arguments = "")
                // A later non-empty id replaces the stored one, while name and arguments are
                // appended to.
                val withId = if (!f.id.isNullOrEmpty()) existing.copy(id = f.id) else existing
                val withName = if (!f.name.isNullOrEmpty()) withId.copy(name = withId.name + f.name) else withId
                val merged = if (f.argsChunk != null) withName.copy(arguments = withName.arguments + f.argsChunk) else withName
                // calls is updated in place, so the caller keeps one accumulator across all chunks
                // of a reply.
                calls[idx] = merged
            }
        }

        // --- Ollama NDJSON (/api/chat) ---

        internal fun ollamaPayload(
            model: String,
            messages: List<OutboundMessage>,
            temperature: Double?,
            topP: Double?,
            maxTokens: Int?,
            reasoningEffort: String?,
        ) = JSONObject().apply {
            // Only role and content are sent per message; tool-call fields are not included in
            // this format.
            put("model", model)
            put("messages", JSONArray().apply {
                for (m in messages) put(JSONObject().apply { put("role", m.role); put("content", m.content) })
            })
            put("stream", true)
            val options = JSONObject()
            if (temperature != null) options.put("temperature", temperature)
            if (topP != null) options.put("top_p", topP)
            if (maxTokens != null) options.put("num_predict", maxTokens)
            // Sampling settings go under "options", with maxTokens named num_predict. The object
            // is omitted when all three are null.
            if (options.length() > 0) put("options", options)
            // "none" → think:false, иначе think:true
            if (reasoningEffort != null) put("think", reasoningEffort != "none")
        }

        /**
         * Each body line is a complete JSON object with no "data:" prefix. Blank and unparseable
         * lines yield null.
         */
        fun parseOllamaLine(line: String): LineEvent? {
            val t = line.trim()
            if (t.isEmpty()) return null
            val obj = try { JSONObject(t) } catch (_: Exception) { return null }
            // ошибка в теле потока — явное сообщение вместо тишины
            obj.optString("error", "").ifEmpty { null }?.let { return LineEvent.Delta(StreamDelta("⚠️ $it")) }
            // The error check runs first, so an error line is shown even if it also says done. A
            // done line ends the stream, and any message text on that same line is not forwarded.
            if (obj.optBoolean("done", false)) return LineEvent.Done
            val msg = obj.optJSONObject("message") ?: return null
            val content = msg.optString("content", "").ifEmpty { null }
            val thinking = msg.optString("thinking", "").ifEmpty { null }
            // Returns null when neither content nor thinking is present, e.g. a message holding
            // only a role.
            return if (content == null && thinking == null) null else LineEvent.Delta(StreamDelta(content, thinking))
        }

        // --- Anthropic Messages API (/messages) ---

        internal fun anthropicPayload(
            model: String,
            messages: List<OutboundMessage>,
            temperature: Double?,
            topP: Double?,
            maxTokens: Int?,
        ) = JSONObject().apply {
            // Anthropic takes the system prompt as a top-level field. All non-empty system
            // messages are joined with a blank line and kept out of the message list.
            val systemParts = messages.filter { it.role == "system" && it.content.isNotEmpty() }.map { it.content }
            put("model", model)
            // Переписка без role=system; assistant → "assistant", остальное → "user"
            put("messages", JSONArray().apply {
                for (m in messages) {
                    // Messages with empty content are dropped too. Every role other than assistant
                    // is sent as user, so a tool message becomes a user turn.
                    if (m.role == "system" || m.content.isEmpty()) continue
                    put(JSONObject().apply {
                        put("role", if (m.role == "assistant") "assistant" else "user")
                        put("content", m.content)
                    })
                }
            })
            put("stream", true)
            put("max_tokens", maxTokens ?: 4096) // по умолчанию 4096
            if (systemParts.isNotEmpty()) put("system", systemParts.joinToString("\n\n"))
            if (temperature != null) put("temperature", temperature)
            if (topP != null) put("top_p", topP)
        }

        /** Парсит одну data-строку SSE Anthropic: text_delta → текст, thinking_delta → рассуждения,
         *  error → сообщение в тексте, message_stop → Done. Остальные события пропускаем. */
        fun parseAnthropicDataLine(line: String): LineEvent? {
            val t = line.trim()
            if (!t.startsWith("data:")) return null
            val obj = try { JSONObject(t.drop(5).trim()) } catch (_: Exception) { return null }
            // Dispatch is on the event's type field. A missing type gives "" and falls into the
            // no-op branch, as do delta types other than text_delta and thinking_delta.
            return when (obj.optString("type")) {
                "content_block_delta" -> {
                    val delta = obj.optJSONObject("delta") ?: return null
                    when (delta.optString("type")) {
                        "text_delta" -> delta.optString("text", "").ifEmpty { null }
                            ?.let { LineEvent.Delta(StreamDelta(it)) }
                        "thinking_delta" -> delta.optString("thinking", "").ifEmpty { null }
                            ?.let { LineEvent.Delta(StreamDelta(reasoning = it)) }
                        else -> null
                    }
                }
                "message_stop" -> LineEvent.Done
                "error" -> obj.optJSONObject("error")?.optString("message")?.ifEmpty { null }
                    ?.let { LineEvent.Delta(StreamDelta("\n⚠️ $it")) }
                else -> null // прочие события — no-op
            }
        }

        // --- Google Gemini REST (:streamGenerateContent?alt=sse) ---

        internal fun geminiPayload(
            model: String,
            messages: List<OutboundMessage>,
            temperature: Double?,
            topP: Double?,
            maxTokens: Int?,
        ) = JSONObject().apply {
            // assistant→"model", иначе "user"; system-роли — в отдельный systemInstruction
            put("contents", JSONArray().apply {
                // Gemini calls the assistant role "model". System messages and empty messages are
                // left out of contents.
                for (m in messages) {
                    if (m.role == "system" || m.content.isEmpty()) continue
                    put(JSONObject().apply {
                        put("role", if (m.role == "assistant") "model" else "user")
                        put("parts", JSONArray().put(JSONObject().put("text", m.content)))
                    })
                }
            })
            // System texts are joined with a blank line into the single text part of
            // systemInstruction.
            val systemParts = messages.filter { it.role == "system" && it.content.isNotEmpty() }.map { it.content }
            if (systemParts.isNotEmpty()) {
                put("systemInstruction", JSONObject().put("parts",
                    JSONArray().put(JSONObject().put("text", systemParts.joinToString("\n\n")))))
            }
            val genCfg = JSONObject()
            if (temperature != null) genCfg.put("temperature", temperature)
            // Gemini uses camelCase names, topP and maxOutputTokens; generationConfig is omitted
            // when it would be empty.
            if (topP != null) genCfg.put("topP", topP)
            if (maxTokens != null) genCfg.put("maxOutputTokens", maxTokens)
            if (genCfg.length() > 0) put("generationConfig", genCfg)
        }

        /** alt=sse отдаёт каждую строку как "data: <GenerateContentResponse json>". Текст — в
         *  candidates[0].content.parts[].text; части с "thought":true — это рассуждения.
         *  Пакет без текста → null. */
        fun parseGeminiDataLine(line: String): StreamDelta? {
            // Unlike the other parsers this returns a StreamDelta rather than a LineEvent, and it
            // has no end-of-stream signal.
            val t = line.trim()
            if (!t.startsWith("data:")) return null
            val obj = try { JSONObject(t.drop(5).trim()) } catch (_: Exception) { return null }
            // An error object becomes a visible warning delta before any candidate is looked at.
            obj.optJSONObject("error")?.optString("message")?.ifEmpty { null }
                ?.let { return StreamDelta("\n⚠️ $it") }
            val parts = obj.optJSONArray("candidates")?.optJSONObject(0)
                ?.optJSONObject("content")?.optJSONArray("parts") ?: return null
            // Parts are joined in order into two buffers. Example: parts [{text "a", thought
            // true}, {text "b"}] give reasoning "a" and text "b".
            var text = ""; var thought = ""
            for (i in 0 until parts.length()) {
                val p = parts.optJSONObject(i) ?: continue
                val part = p.optString("text", "")
                if (p.optBoolean("thought", false)) thought += part else text += part
            }
            if (text.isEmpty() && thought.isEmpty()) return null
            // An empty buffer becomes null, so only the populated field of the delta is set.
            return StreamDelta(text.ifEmpty { null }, thought.ifEmpty { null })
        }

        // --- Однократный запрос без стриминга ---

        /** Однократный запрос без стриминга → текст ответа ("" если пусто). Кидает ChatServiceError
         *  при не-2xx/сетевой ошибке. Отмена — через корутину. Текст извлекается из
         *  choices[0].message.content (OpenAI), message.content (Ollama), text-блоков content (Anthropic) или частей
         *  candidates[0] без thought (Gemini). */
        suspend fun completeOneShot(
            provider: Provider,
            model: String,
            messages: List<OutboundMessage>,
            maxTokens: Int = 40,
            reasoningEffort: String? = "none",
        ): String = withContext(Dispatchers.IO) {
            // Builds one non-streaming request per kind. OpenAI, Ollama and Gemini get temperature
            // 0, while Anthropic gets none. maxTokens defaults to 40, and reasoningEffort defaults
            // to "none" and is sent only for the OpenAI kind.
            val base = normalizedBase(provider.baseURL)
            val (url, payload, kind) = when (provider.kind) {
                ProviderKind.ANTHROPIC -> {
                    // Unlike anthropicPayload, this branch does not drop messages with empty
                    // content.
                    val system = messages.filter { it.role == "system" }.map { it.content }
                    val chat = messages.filter { it.role != "system" }.map { m ->
                        JSONObject().apply {
                            put("role", if (m.role == "assistant") "assistant" else "user")
                            put("content", m.content)
                        }
                    }
                    val p = JSONObject().apply {
                        put("model", model)
                        put("messages", JSONArray().apply { for (c in chat) put(c) })
                        put("stream", false)
                        put("max_tokens", maxTokens)
                        if (system.isNotEmpty()) put("system", system.joinToString("\n\n"))
                    }
                    Triple("${anthropicAPIBase(base)}/messages", p, ProviderKind.ANTHROPIC)
                }
                ProviderKind.GEMINI -> {
                    val contents = messages.filter { it.role != "system" }.map { m ->
                        JSONObject().apply {
                            put("role", if (m.role == "assistant") "model" else "user")
                            put("parts", JSONArray().put(JSONObject().put("text", m.content)))
                        }
                    }
                    val system = messages.filter { it.role == "system" }.map { it.content }
                    val p = JSONObject().apply {
                        put("contents", JSONArray().apply { for (c in contents) put(c) })
                        put("generationConfig", JSONObject().apply {
                            put("maxOutputTokens", maxTokens)
                            put("temperature", 0)
                        })
                        if (system.isNotEmpty()) put(
                            "systemInstruction", JSONObject().put(
                                "parts", JSONArray().put(JSONObject().put("text", system.joinToString("\n\n")))
                            )
                        )
                    }
                    // generateContent returns one JSON object instead of an event stream.
                    var u = "$base/models/$model:generateContent"
                    provider.apiKey?.takeIf { it.isNotEmpty() }?.let { u += "?key=$it" } // не-стрим → без alt=sse
                    Triple(u, p, ProviderKind.GEMINI)
                }
                ProviderKind.OPENAI -> {
                    val p = JSONObject().apply {
                        put("model", model)
                        put("messages", JSONArray().apply {
                            for (m in messages) put(JSONObject().put("role", m.role).put("content", m.content))
                        })
                        put("stream", false)
                        put("max_tokens", maxTokens)
                        put("temperature", 0)
                        if (reasoningEffort != null) put("reasoning_effort", reasoningEffort)
                    }
                    Triple("$base/chat/completions", p, ProviderKind.OPENAI)
                }
                ProviderKind.OLLAMA -> {
                    val p = JSONObject().apply {
                        put("model", model)
                        put("messages", JSONArray().apply {
                            for (m in messages) put(JSONObject().put("role", m.role).put("content", m.content))
                        })
                        put("stream", false)
                        put("options", JSONObject().apply {
                            put("num_predict", maxTokens)
                            put("temperature", 0)
                        })
                    }
                    Triple("$base/api/chat", p, provider.kind)
                }
            }
            val req = newRequest(url, "POST", payload.toString(), provider.apiKey, kind).build()
            val call = client.newCall(req)
            // Same cancellation link as in get and streamChat: a cancelled coroutine aborts the
            // blocking execute().
            @OptIn(InternalCoroutinesApi::class) coroutineContext.job.invokeOnCompletion(onCancelling = true) { call.cancel() }
            val (code, bodyStr) = try {
                // The whole body is read before the status is checked.
                call.execute().use { it.code to (it.body?.string().orEmpty()) }
            } catch (e: CancellationException) {
                throw CancellationException()
            } catch (e: Exception) {
                throw ChatServiceError("Сеть: ${e.message ?: e.javaClass.simpleName}")
            }
            // A non-2xx status throws here, before any parsing.
            requireOk(code, bodyStr)
            // A body that is not a JSON object gives "" rather than an error. After that, the
            // four response shapes are tried in this order regardless of provider.kind: choices,
            // an Ollama message, then a content array, then candidates. The first non-empty text
            // wins, and "" is returned when none matches.
            val obj = try { JSONObject(bodyStr) } catch (_: Exception) { return@withContext "" }
            // OpenAI-compat
            obj.optJSONArray("choices")?.optJSONObject(0)?.optJSONObject("message")
                ?.optString("content", "")?.ifEmpty { null }?.let { return@withContext it }
            // Ollama /api/chat
            obj.optJSONObject("message")?.optString("content", "")?.ifEmpty { null }?.let { return@withContext it }
            // Anthropic: concat всех text-блоков
            obj.optJSONArray("content")?.let { arr ->
                val text = (0 until arr.length()).mapNotNull { i ->
                    arr.optJSONObject(i)?.takeIf { it.optString("type") == "text" }?.optString("text")
                }.joinToString("")
                // Blocks whose type is not "text" are skipped, and the text blocks are joined with
                // no separator.
                if (text.isNotEmpty()) return@withContext text
            }
            // Gemini: parts без thought, в порядке частей
            obj.optJSONArray("candidates")?.optJSONObject(0)?.optJSONObject("content")
                ?.optJSONArray("parts")?.let { parts ->
                    val text = (0 until parts.length()).mapNotNull { i ->
                        parts.optJSONObject(i)?.takeIf { !it.optBoolean("thought", false) }?.optString("text")
                    }.joinToString("")
                    // Parts flagged thought are left out, so reasoning never reaches the returned
                    // text.
                    if (text.isNotEmpty()) return@withContext text
                }
            ""
        }

        /** Очистка заголовка: первая строка, без кавычек, ":" и "." по краям,
         *  ≤48 символов. null, если после очистки пусто. */
        fun sanitizeTitle(raw: String): String? {
            // Example: "  «Title».\nmore" is cut to its first line "«Title».", and stripping the
            // edge characters leaves "Title".
            var s = raw.trim()
            // первая строка
            val nl = s.indexOfFirst { it == '\n' || it == '\r' }
            // Everything from the first \n or \r onward is dropped.
            if (nl >= 0) s = s.substring(0, nl)
            // снимаем кавычки, ":" и "." по краям
            val quotes = "\"'«»`“”:."
            // trim removes a whole run of the listed characters at each end, not just one; quotes
            // inside the title stay.
            s = s.trim { it in quotes }
            // Whitespace uncovered by removing quotes is trimmed again; e.g. "\" Hi .\"" becomes "
            // Hi " and then "Hi".
            s = s.trim()
            if (s.isEmpty()) return null
            // Longer titles keep their first 48 characters, with nothing added to mark the cut.
            if (s.length > 48) s = s.substring(0, 48)
            return s
        }
    }
}
