/*
 * Lists the supported provider kinds, each with its stored id, display title and default base URL.
 */
package ru.rennerio.app

/** Тип провайдера. */
enum class ProviderKind(val id: String, val title: String, val defaultBaseURL: String) {
    OPENAI("openai", "OpenAI-совместимый (Strata, vLLM)", "http://localhost:8001/v1"),
    OLLAMA("ollama", "Ollama", "http://localhost:11434"),
    ANTHROPIC("anthropic", "Anthropic (Claude)", "https://api.anthropic.com/v1"),
    GEMINI("gemini", "Google Gemini", "https://generativelanguage.googleapis.com/v1beta");

    /**
     * Unknown or null ids fall back to OPENAI; e.g. fromId("x") returns OPENAI.
     */
    companion object { fun fromId(id: String?): ProviderKind = entries.firstOrNull { it.id == id } ?: OPENAI }
}
