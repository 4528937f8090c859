/*
 * Asks AppStore to regenerate, and toasts any non-null message it returns.
 */
package ru.rennerio.app

import android.content.Context

internal class RegenerateAction(private val context: Context) : () -> Unit {
    override fun invoke() {
        AppStore.regenerate()?.let { context.toast(it) }
    }
}
