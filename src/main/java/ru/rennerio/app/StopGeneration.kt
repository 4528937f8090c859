/*
 * Cancels the current generation job, if any, and suspends until it finishes.
 */
package ru.rennerio.app

import kotlinx.coroutines.cancelAndJoin

/** Останавливает текущую генерацию и ждёт её завершения. */
internal suspend fun stopGeneration() {
    AppStore.genJob?.cancelAndJoin()
}
