/*
 * Watches the app state and saves settings, providers and conversations through StateSaver once
 * they change and then stay unchanged for 500 ms.
 */
package ru.rennerio.app

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

@OptIn(ExperimentalCoroutinesApi::class, FlowPreview::class)
internal suspend fun observeState() {
    AppStore.state
        .map { Triple(it.settings, it.providers, it.conversations) }
        .distinctUntilChanged()
        .debounce(500)
        .collect(StateSaver)
}
