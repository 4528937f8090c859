/*
 * Holds one immutable snapshot of the app's UI state; its two lookups are recomputed from the
 * stored fields on every read.
 */
package ru.rennerio.app

/** Immutable UI state: settings, providers, chats, models and generation status. */
data class AppState(
    val settings: AppSettings = AppSettings(),
    val providers: List<Provider> = emptyList(),
    val conversations: List<Conversation> = emptyList(),
    val selectedChatId: String? = null,
    val models: Map<String, List<ModelInfo>> = emptyMap(),
    val providerOnline: Map<String, Boolean> = emptyMap(),
    val modelsLoading: Set<String> = emptySet(),
    val isGenerating: Boolean = false,
    val streamingMessageId: String? = null,
) {
    /**
     * Null when no chat is selected or no conversation has that id; the first match wins.
     */
    val selectedChat: Conversation?
        get() = conversations.firstOrNull { it.id == selectedChatId }

    /**
     * Joins the models of enabled providers in provider-list order, looked up by provider id; a
     * provider with no entry adds nothing.
     */
    val allModels: List<ModelInfo>
        get() = providers.filter { it.enabled }.flatMap { models[it.id].orEmpty() }
}
