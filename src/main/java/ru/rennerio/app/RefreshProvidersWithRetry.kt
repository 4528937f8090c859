/*
 * Refreshes models for every enabled provider, then runs one more round after three seconds if
 * none is reported online.
 */
package ru.rennerio.app

import kotlinx.coroutines.delay

internal suspend fun refreshProvidersWithRetry() {
    AppStore.state.value.providers.filter { it.enabled }.forEach { refreshProviderModels(it) }
    // An empty providerOnline map also counts as none online and triggers the retry.
    val hasAny = AppStore.state.value.providerOnline.values.any { it }
    if (!hasAny) {
        // second attempt after a brief delay when no provider is online
        delay(3000)
        AppStore.state.value.providers.filter { it.enabled }.forEach { refreshProviderModels(it) }
    }
}
