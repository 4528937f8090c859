/*
 * A thin suspend wrapper that hands one provider's model refresh to AppStore.refreshModels.
 */
package ru.rennerio.app

internal suspend fun refreshProviderModels(provider: Provider) = AppStore.refreshModels(provider)
