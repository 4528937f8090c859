/*
 * Saves each snapshot of settings, providers and conversations by passing its three parts to
 * AppStore.saveNow.
 */
package ru.rennerio.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

internal object StateSaver : FlowCollector<Triple<AppSettings, List<Provider>, List<Conversation>>> {
    /**
     * Returns only after the save finishes, so a flow collected into this object waits for each
     * write before emitting the next value.
     */
    override suspend fun emit(value: Triple<AppSettings, List<Provider>, List<Conversation>>) {
        // Save on the IO dispatcher
        withContext(Dispatchers.IO) {
            AppStore.saveNow(
                value.first,
                value.second,
                value.third
            )
        }
    }
}
