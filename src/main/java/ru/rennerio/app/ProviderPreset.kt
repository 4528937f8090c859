/*
 * Holds a fixed list of cloud chat providers, each pairing a display name with a protocol kind and
 * the base URL that requests use.
 */
package ru.rennerio.app

data class ProviderPreset(val name: String, val kind: ProviderKind, val baseURL: String) {
    companion object {
        /**
         * Groq, OpenRouter, DeepSeek and Mistral have the same OPENAI kind as OpenAI itself and
         * differ from it only in base URL.
         */
        val cloudPresets = listOf(
            ProviderPreset("OpenAI", ProviderKind.OPENAI, "https://api.openai.com/v1"),
            ProviderPreset("Anthropic (Claude)", ProviderKind.ANTHROPIC, "https://api.anthropic.com/v1"),
            ProviderPreset("Google Gemini", ProviderKind.GEMINI, "https://generativelanguage.googleapis.com/v1beta"),
            ProviderPreset("Groq", ProviderKind.OPENAI, "https://api.groq.com/openai/v1"),
            ProviderPreset("OpenRouter", ProviderKind.OPENAI, "https://openrouter.ai/api/v1"),
            ProviderPreset("DeepSeek", ProviderKind.OPENAI, "https://api.deepseek.com/v1"),
            ProviderPreset("Mistral", ProviderKind.OPENAI, "https://api.mistral.ai/v1"),
        )
    }
}
