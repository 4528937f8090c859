/*
 * Stand-in for a local LLM server, used by tests instead of a real model. It listens on 127.0.0.1
 * and answers what ChatService sends, in the wire format of each provider kind: OpenAI-compatible
 * (SSE chunks), Ollama (NDJSON), Anthropic (SSE events) and Gemini (alt=sse or one JSON object).
 * Every reply is computed from the request: it echoes the last user text and reports how many
 * messages, which system prompt and which sampling settings arrived. Reasoning comes first as
 * "Думаю о: …". With tools in an OpenAI request, a last user message that names a listed tool gets
 * a tool call back (arguments: the first JSON object in that message, else {}), and trailing tool
 * results get a text answer quoting them. A wrong or missing key gives 401 and an unknown model
 * 404, each with a JSON error in the kind's style. Each request is recorded in [requests].
 *
 * Base URLs: [baseUrl] with "openai", "ollama", "anthropic" or "gemini" (the ProviderKind ids).
 * Without such a path prefix the kind is guessed from headers, query and path.
 * Standalone: main(port = 11435, key = none) prints the base URLs and serves until killed.
 */
package ru.rennerio.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/** Локальная заглушка LLM-сервера для тестов: четыре формата API, ответы вычисляются из запроса. */
class ModelStubServer(
    val key: String? = null,
    val models: List<String> = listOf("stub-chat", "stub-reasoner"),
    /** Отдаётся OpenAI-списком моделей как meta.n_ctx. */
    val contextLength: Int = 8192,
    /** Пауза после каждого куска потока, чтобы тесты успевали остановить генерацию. */
    val chunkDelayMs: Long = 0,
) {
    /** Один принятый запрос: метод, путь с query, заголовки (имена в нижнем регистре) и тело. */
    data class Recorded(val method: String, val uri: String, val headers: Map<String, String>, val body: String) {
        fun json(): JSONObject = JSONObject(body.ifEmpty { "{}" })
    }

    val requests: MutableList<Recorded> = CopyOnWriteArrayList()

    /** Последний запрос, чей путь содержит [pathPart]. */
    fun lastRequest(pathPart: String): Recorded? = requests.lastOrNull { pathPart in it.uri }

    private var server: HttpServer? = null
    private var pool: ExecutorService? = null

    var port: Int = 0
        private set

    /** Поднимает сервер на 127.0.0.1 (0 — свободный порт) и возвращает порт. */
    fun start(port: Int = 0): Int {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        val p = Executors.newCachedThreadPool()
        s.executor = p
        s.createContext("/") { handle(it) }
        s.start()
        server = s; pool = p
        this.port = s.address.port
        return this.port
    }

    fun stop() {
        server?.stop(0); pool?.shutdownNow()
        server = null; pool = null
    }

    fun url(path: String): String = "http://127.0.0.1:$port$path"

    /** Базовый URL для провайдера вида [kind] (id из ProviderKind). */
    fun baseUrl(kind: String): String = url(when (kind) {
        "openai" -> "/openai/v1"
        "ollama" -> "/ollama"
        "anthropic" -> "/anthropic/v1"
        "gemini" -> "/gemini/v1beta"
        else -> error("неизвестный вид: $kind")
    })

    // --- Разбор запроса ---

    private class Msg(val role: String, val text: String, val callId: String? = null, val calls: Map<String, String> = emptyMap())

    private class Chat(
        val kind: String,
        val model: String,
        val stream: Boolean,
        val system: String?,
        val messages: List<Msg>,
        val settings: List<Pair<String, Any>>,
        val thinks: Boolean,
        val tools: List<String>,
    )

    private class Call(val id: String, val name: String, val args: String)

    private class Reply(val reasoning: String?, val text: String, val call: Call?, val promptWords: Int)

    private fun handle(ex: HttpExchange) {
        try {
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val headers = ex.requestHeaders.entries.associate { (k, v) -> k.lowercase() to v.joinToString(",") }
            val query = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
                val (k, v) = (it.split('=', limit = 2) + "").take(2)
                decode(k) to decode(v)
            }
            requests += Recorded(ex.requestMethod, ex.requestURI.toString(), headers, body)
            val (kind, path) = route(ex.requestURI.path, headers, query)
            keyProblem(kind, headers, query)?.let { return send(ex, 401, errorJson(kind, 401, it)) }
            if (kind == "anthropic" && headers["anthropic-version"].isNullOrEmpty()) {
                return send(ex, 400, errorJson(kind, 400, "нет заголовка anthropic-version"))
            }
            val get = ex.requestMethod == "GET"
            val chatPath = mapOf("openai" to "/chat/completions", "ollama" to "/api/chat", "anthropic" to "/messages")[kind]
            val action = Regex(".*/models/([^/]+):(streamGenerateContent|generateContent)$").find(path)
            when {
                get && (if (kind == "ollama") path.endsWith("/api/tags") else path.endsWith("/models")) ->
                    send(ex, 200, modelList(kind))
                !get && kind == "gemini" && action != null ->
                    chat(ex, kind, JSONObject(body.ifEmpty { "{}" }), action.groupValues[1], action.groupValues[2] == "streamGenerateContent")
                !get && chatPath != null && path.endsWith(chatPath) ->
                    chat(ex, kind, JSONObject(body.ifEmpty { "{}" }), null, null)
                else -> send(ex, 404, errorJson(kind, 404, "нет маршрута ${ex.requestMethod} $path"))
            }
        } catch (e: IOException) {
            // клиент оборвал соединение (например, отмена генерации) — отвечать уже некому
        } catch (e: Exception) {
            runCatching { send(ex, 400, JSONObject().put("error", "плохой запрос: ${e.message}")) }
        } finally {
            ex.close()
        }
    }

    private fun decode(s: String) = URLDecoder.decode(s, Charsets.UTF_8)

    /** Вид по префиксу пути (/openai, /ollama, /anthropic, /gemini), иначе догадка. */
    private fun route(path: String, headers: Map<String, String>, query: Map<String, String>): Pair<String, String> {
        KINDS.firstOrNull { path == "/$it" || path.startsWith("/$it/") }?.let { return it to path.removePrefix("/$it") }
        val kind = when {
            "anthropic-version" in headers || "x-api-key" in headers -> "anthropic"
            path.startsWith("/api/") -> "ollama"
            "key" in query || "x-goog-api-key" in headers || ":" in path -> "gemini"
            else -> "openai"
        }
        return kind to path
    }

    private fun keyProblem(kind: String, headers: Map<String, String>, query: Map<String, String>): String? {
        // The OpenAI and Ollama kinds both take the key from an Authorization bearer header. The
        // real Ollama server checks no API key at all, but this stub answers 401 for Ollama
        // whenever a key is configured.
        val want = key ?: return null
        val got = when (kind) {
            "anthropic" -> headers["x-api-key"]
            "gemini" -> query["key"] ?: headers["x-goog-api-key"]
            else -> headers["authorization"]?.removePrefix("Bearer ")
        }
        return when {
            got.isNullOrEmpty() -> "ключ API не передан"
            got != want -> "неверный ключ API"
            else -> null
        }
    }

    private fun modelList(kind: String): JSONObject = when (kind) {
        "ollama" -> JSONObject().put("models", JSONArray(models.map {
            JSONObject().put("name", it).put("model", it).put("size", it.length * 1000L)
        }))
        "gemini" -> JSONObject().put("models", JSONArray(models.map {
            JSONObject().put("name", "models/$it").put("displayName", it)
                .put("supportedGenerationMethods", JSONArray(listOf("generateContent", "streamGenerateContent")))
        }))
        "anthropic" -> JSONObject().put("data", JSONArray(models.map {
            JSONObject().put("id", it).put("type", "model").put("display_name", it)
        })).put("has_more", false)
        else -> JSONObject().put("object", "list").put("data", JSONArray(models.map {
            JSONObject().put("id", it).put("object", "model").put("meta", JSONObject().put("n_ctx", contextLength))
        }))
    }

    /** Текст поля content/parts: строка как есть, массив — склейка "text" его объектов. */
    private fun textOf(v: Any?): String = when (v) {
        is String -> v
        is JSONArray -> (0 until v.length()).mapNotNull { v.optJSONObject(it)?.optString("text") }.joinToString("")
        else -> ""
    }

    private fun parse(kind: String, b: JSONObject, pathModel: String?, pathStream: Boolean?): Chat {
        val system = mutableListOf<String>()
        val messages = mutableListOf<Msg>()
        when (kind) {
            "gemini" -> {
                b.optJSONObject("systemInstruction")?.let { system += textOf(it.optJSONArray("parts")) }
                val contents = b.optJSONArray("contents") ?: JSONArray()
                for (i in 0 until contents.length()) {
                    val c = contents.optJSONObject(i) ?: continue
                    messages += Msg(if (c.optString("role") == "model") "assistant" else "user", textOf(c.optJSONArray("parts")))
                }
            }
            else -> {
                if (kind == "anthropic" && b.has("system")) system += textOf(b.opt("system"))
                val arr = b.optJSONArray("messages") ?: JSONArray()
                for (i in 0 until arr.length()) {
                    val m = arr.optJSONObject(i) ?: continue
                    val role = m.optString("role")
                    if (role == "system") { system += textOf(m.opt("content")); continue }
                    val tcs = m.optJSONArray("tool_calls") ?: JSONArray()
                    val calls = (0 until tcs.length()).mapNotNull { tcs.optJSONObject(it) }
                        .associate { it.optString("id") to (it.optJSONObject("function")?.optString("name") ?: "") }
                    messages += Msg(role, textOf(m.opt("content")), m.optString("tool_call_id").ifEmpty { null }, calls)
                }
            }
        }
        val cfg = when (kind) {
            "ollama" -> b.optJSONObject("options")
            "gemini" -> b.optJSONObject("generationConfig")
            else -> b
        } ?: JSONObject()
        val names = when (kind) {
            "ollama" -> listOf("temperature", "top_p", "num_predict")
            "gemini" -> listOf("temperature", "topP", "maxOutputTokens")
            else -> listOf("temperature", "top_p", "max_tokens")
        }
        val settings = names.filter { cfg.has(it) }.map { it to cfg.get(it) } +
            listOf("reasoning_effort", "think").filter { b.has(it) }.map { it to b.get(it) }
        // Reasoning is on unless the request turns it off, so a request with no thinking or
        // thinkingConfig field still gets reasoning back. The Anthropic and Gemini APIs return
        // thinking only when the request enables it.
        val thinks = when (kind) {
            "openai" -> b.optString("reasoning_effort") != "none"
            "ollama" -> b.optBoolean("think", true)
            "anthropic" -> b.optJSONObject("thinking")?.optString("type") != "disabled"
            else -> cfg.optJSONObject("thinkingConfig")?.optBoolean("includeThoughts", true) != false
        }
        // Tools are read only for the openai kind. Ollama, Anthropic and Gemini requests with
        // tools get a plain text reply here, whereas those APIs can answer with tool calls.
        val toolArr = if (kind == "openai") b.optJSONArray("tools") ?: JSONArray() else JSONArray()
        val tools = (0 until toolArr.length())
            .mapNotNull { toolArr.optJSONObject(it)?.optJSONObject("function")?.optString("name")?.ifEmpty { null } }
        return Chat(
            kind = kind,
            model = pathModel ?: b.optString("model"),
            stream = pathStream ?: b.optBoolean("stream", kind == "ollama"), // Ollama стримит по умолчанию
            system = system.filter { it.isNotEmpty() }.joinToString("\n\n").ifEmpty { null },
            messages = messages,
            settings = settings,
            thinks = thinks,
            tools = tools,
        )
    }

    // --- Вычисление ответа ---

    /** Куски по словам (слово + пробелы после него); склейка даёт исходную строку. */
    private fun pieces(s: String): List<String> = Regex("\\S+\\s*|\\s+").findAll(s).map { it.value }.toList()

    private fun words(s: String) = pieces(s).count { it.isNotBlank() }

    /** Имя инструмента из [tools], раньше всех упомянутое в [text] как отдельное слово. */
    private fun pickTool(tools: List<String>, text: String): String? = tools
        .mapNotNull { t -> Regex("(?<!\\w)${Regex.escape(t)}(?!\\w)").find(text)?.let { t to it.range.first } }
        .minWithOrNull(compareBy<Pair<String, Int>> { it.second }.thenByDescending { it.first.length })?.first

    /** Первый JSON-объект в тексте, иначе пустой. */
    private fun argsFrom(text: String): JSONObject {
        var i = text.indexOf('{')
        while (i >= 0) {
            runCatching { JSONTokener(text.substring(i)).nextValue() as? JSONObject }.getOrNull()?.let { return it }
            i = text.indexOf('{', i + 1)
        }
        return JSONObject()
    }

    private fun reply(c: Chat): Reply {
        // Usage figures here are whitespace-separated word counts of the messages and system
        // prompt, not the tokenizer token counts that real providers report. For example, "будь
        // краток" plus "два" gives 3.
        val promptWords = c.messages.sumOf { words(it.text) } + words(c.system.orEmpty())
        val last = c.messages.lastOrNull()
        fun think(about: String) = if (c.thinks) "Думаю о: $about" else null
        if (last?.role == "tool") {
            val results = c.messages.takeLastWhile { it.role == "tool" }
            val names = c.messages.flatMap { it.calls.entries }.associate { it.key to it.value }
            val quoted = results.joinToString("; ") { "${names[it.callId] ?: it.callId ?: "?"} → «${it.text}»" }
            return Reply(think("результатах инструментов (${results.size})"), "Результаты инструментов: $quoted", null, promptWords)
        }
        val user = c.messages.lastOrNull { it.role == "user" }?.text.orEmpty()
        if (last?.role == "user") pickTool(c.tools, user)?.let { name ->
            val args = argsFrom(user).toString()
            val id = "call_%08x".format((name + args + c.messages.size).hashCode())
            return Reply(think("вызове $name"), "", Call(id, name, args), promptWords)
        }
        val text = buildString {
            append("Эхо: ").append(user)
            append(" | сообщений: ").append(c.messages.size)
            append(" | system: ").append(c.system?.let { "«" + it.replace(Regex("\\s+"), " ").take(40) + "»" } ?: "нет")
            append(" | параметры: ").append(c.settings.joinToString(", ") { "${it.first}=${it.second}" }.ifEmpty { "нет" })
            append(" | модель: ").append(c.model)
        }
        return Reply(think(user), text, null, promptWords)
    }

    // --- Ответ в формате вида ---

    private fun chat(ex: HttpExchange, kind: String, body: JSONObject, pathModel: String?, pathStream: Boolean?) {
        val c = parse(kind, body, pathModel, pathStream)
        if (c.model !in models) return send(ex, 404, errorJson(kind, 404, "модель «${c.model}» не найдена"))
        val r = reply(c)
        if (!c.stream) return send(ex, 200, when (kind) {
            "ollama" -> ollamaLine(c, r.text, r.reasoning, true).put("eval_count", words(r.text))
            "anthropic" -> anthropicMessage(c, r).put("content", JSONArray().apply {
                // The signature is always an empty string, and the stream sends no signature
                // delta. The Anthropic API attaches a signature to every thinking block.
                r.reasoning?.let { put(JSONObject().put("type", "thinking").put("thinking", it).put("signature", "")) }
                put(JSONObject().put("type", "text").put("text", r.text))
            })
            "gemini" -> geminiChunk(c, r.reasoning, r.text, true, r)
            else -> openAIBody(c, "chat.completion", "message", JSONObject().put("role", "assistant").put("content", r.text).apply {
                r.reasoning?.let { put("reasoning_content", it) }
                r.call?.let { put("tool_calls", JSONArray().put(callJson(it, 0, it.args))) }
            }, if (r.call != null) "tool_calls" else "stop").put("usage", JSONObject()
                .put("prompt_tokens", r.promptWords).put("completion_tokens", words(r.text))
                .put("total_tokens", r.promptWords + words(r.text)))
        })
        val type = if (kind == "ollama") "application/x-ndjson" else "text/event-stream"
        ex.responseHeaders.add("Content-Type", "$type; charset=utf-8")
        ex.sendResponseHeaders(200, 0)
        val out = ex.responseBody
        when (kind) {
            "ollama" -> ollamaStream(out, c, r)
            "anthropic" -> anthropicStream(out, c, r)
            "gemini" -> geminiStream(out, c, r)
            else -> openAIStream(out, c, r)
        }
    }

    private fun emit(out: OutputStream, text: String) {
        out.write(text.toByteArray(Charsets.UTF_8))
        out.flush()
        if (chunkDelayMs > 0) Thread.sleep(chunkDelayMs)
    }

    private fun openAIBody(c: Chat, obj: String, field: String, value: JSONObject, finish: String?) = JSONObject()
        .put("id", "chatcmpl-stub-${c.messages.size}").put("object", obj)
        .put("created", Instant.now().epochSecond).put("model", c.model)
        .put("choices", JSONArray().put(JSONObject().put("index", 0).put(field, value).apply { finish?.let { put("finish_reason", it) } }))

    private fun callJson(call: Call, index: Int, args: String) = JSONObject()
        .put("index", index).put("id", call.id).put("type", "function")
        .put("function", JSONObject().put("name", call.name).put("arguments", args))

    private fun openAIStream(out: OutputStream, c: Chat, r: Reply) {
        // finish_reason только в последнем куске: JSON null в нём Android-овский org.json прочтёт как "null"
        fun chunk(delta: JSONObject, finish: String? = null) =
            emit(out, "data: ${openAIBody(c, "chat.completion.chunk", "delta", delta, finish)}\n\n")
        chunk(JSONObject().put("role", "assistant").put("content", ""))
        r.reasoning?.let { for (p in pieces(it)) chunk(JSONObject().put("reasoning_content", p)) }
        val call = r.call
        if (call != null) {
            // первый фрагмент — id и имя, дальше аргументы тремя кусками с тем же index
            chunk(JSONObject().put("tool_calls", JSONArray().put(callJson(call, 0, ""))))
            for (p in call.args.chunked(maxOf(1, (call.args.length + 2) / 3))) {
                chunk(JSONObject().put("tool_calls", JSONArray().put(JSONObject().put("index", 0)
                    .put("function", JSONObject().put("arguments", p)))))
            }
        } else for (p in pieces(r.text)) chunk(JSONObject().put("content", p))
        chunk(JSONObject(), if (call != null) "tool_calls" else "stop")
        emit(out, "data: [DONE]\n\n")
    }

    private fun ollamaLine(c: Chat, content: String, thinking: String?, done: Boolean) = JSONObject()
        .put("model", c.model).put("created_at", Instant.now().toString())
        .put("message", JSONObject().put("role", "assistant").put("content", content).apply { thinking?.let { put("thinking", it) } })
        .put("done", done).apply { if (done) put("done_reason", "stop") }

    private fun ollamaStream(out: OutputStream, c: Chat, r: Reply) {
        r.reasoning?.let { for (p in pieces(it)) emit(out, "${ollamaLine(c, "", p, false)}\n") }
        for (p in pieces(r.text)) emit(out, "${ollamaLine(c, p, null, false)}\n")
        emit(out, "${ollamaLine(c, "", null, true).put("prompt_eval_count", r.promptWords).put("eval_count", words(r.text))}\n")
    }

    private fun anthropicMessage(c: Chat, r: Reply) = JSONObject()
        .put("id", "msg_stub_${c.messages.size}").put("type", "message").put("role", "assistant").put("model", c.model)
        .put("stop_reason", "end_turn")
        .put("usage", JSONObject().put("input_tokens", r.promptWords).put("output_tokens", words(r.text)))

    private fun anthropicStream(out: OutputStream, c: Chat, r: Reply) {
        fun event(type: String, data: JSONObject) = emit(out, "event: $type\ndata: ${data.put("type", type)}\n\n")
        val start = anthropicMessage(c, r).put("content", JSONArray())
        start.remove("stop_reason")
        start.getJSONObject("usage").put("output_tokens", 0)
        event("message_start", JSONObject().put("message", start))
        // блоки: рассуждения (thinking) и текст, каждый — start, дельты, stop
        val blocks = listOfNotNull(r.reasoning?.let { "thinking" to it }, "text" to r.text)
        for ((index, block) in blocks.withIndex()) {
            val (type, text) = block
            event("content_block_start", JSONObject().put("index", index).put("content_block", JSONObject().put("type", type).put(type, "")))
            for (p in pieces(text)) {
                event("content_block_delta", JSONObject().put("index", index).put("delta", JSONObject().put("type", "${type}_delta").put(type, p)))
            }
            event("content_block_stop", JSONObject().put("index", index))
        }
        event("message_delta", JSONObject().put("delta", JSONObject().put("stop_reason", "end_turn"))
            .put("usage", JSONObject().put("output_tokens", words(r.text))))
        event("message_stop", JSONObject())
    }

    private fun geminiChunk(c: Chat, thought: String?, text: String?, last: Boolean, r: Reply): JSONObject {
        val parts = JSONArray()
        thought?.let { parts.put(JSONObject().put("text", it).put("thought", true)) }
        text?.let { parts.put(JSONObject().put("text", it)) }
        val candidate = JSONObject().put("content", JSONObject().put("role", "model").put("parts", parts)).put("index", 0)
        val obj = JSONObject().put("candidates", JSONArray().put(candidate)).put("modelVersion", c.model)
        if (last) {
            candidate.put("finishReason", "STOP")
            obj.put("usageMetadata", JSONObject().put("promptTokenCount", r.promptWords)
                .put("candidatesTokenCount", words(r.text)).put("totalTokenCount", r.promptWords + words(r.text)))
        }
        return obj
    }

    /**
     * The stream is always written as SSE data lines whether or not the request has alt=sse.
     * Without alt=sse, the Gemini API answers streamGenerateContent with a JSON array instead.
     */
    private fun geminiStream(out: OutputStream, c: Chat, r: Reply) {
        // конца потока нет в формате — клиент читает до закрытия соединения
        r.reasoning?.let { for (p in pieces(it)) emit(out, "data: ${geminiChunk(c, p, null, false, r)}\r\n\r\n") }
        val ps = pieces(r.text)
        for ((i, p) in ps.withIndex()) emit(out, "data: ${geminiChunk(c, null, p, i == ps.lastIndex, r)}\r\n\r\n")
    }

    private fun errorJson(kind: String, status: Int, message: String): JSONObject {
        val (type, google) = when (status) {
            401 -> "authentication_error" to "UNAUTHENTICATED"
            404 -> "not_found_error" to "NOT_FOUND"
            else -> "invalid_request_error" to "INVALID_ARGUMENT"
        }
        return when (kind) {
            "ollama" -> JSONObject().put("error", message)
            "anthropic" -> JSONObject().put("type", "error").put("error", JSONObject().put("type", type).put("message", message))
            "gemini" -> JSONObject().put("error", JSONObject().put("code", status).put("message", message).put("status", google))
            else -> JSONObject().put("error", JSONObject().put("message", message).put("type", type).put("code", status))
        }
    }

    private fun send(ex: HttpExchange, status: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    companion object {
        /** Виды провайдеров — те же id, что в ProviderKind. */
        val KINDS = listOf("openai", "ollama", "anthropic", "gemini")
    }
}

/** Запуск вручную: аргументы — порт (по умолчанию 11435) и необязательный ключ API. */
fun main(args: Array<String>) {
    val server = ModelStubServer(key = args.getOrNull(1)?.ifEmpty { null })
    server.start(args.getOrNull(0)?.toIntOrNull() ?: 11435)
    for (kind in ModelStubServer.KINDS) println("$kind: ${server.baseUrl(kind)}")
    println("модели: ${server.models.joinToString()}" + (server.key?.let { "; ключ: $it" } ?: ""))
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    CountDownLatch(1).await()
}
