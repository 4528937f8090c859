/*
 * Forwards a title request to AppStore.generateTitle, reading the shared last-answer reference at
 * the moment of the call.
 */
package ru.rennerio.app

import kotlin.jvm.internal.Ref

private suspend fun generateTitleFor(
    chatId: String,
    provider: Provider,
    modelId: String,
    query: String,
    lastAnswer: Ref.ObjectRef<String>,
    interim: String
) {
    AppStore.generateTitle(chatId, provider, modelId, query, lastAnswer.element, interim)
}
