/*
 * Passes the provider straight to AppStore.refreshModels and does nothing else.
 */
package ru.rennerio.app

internal suspend fun refreshProviderModels(p: Provider) { AppStore.refreshModels(p) }
