/*
 * Forwards an edit, with its new text and resend flag, to AppStore.
 */
package ru.rennerio.app

internal object EditMessageAction : (String, String, Boolean) -> Unit {
    override fun invoke(id: String, text: String, resend: Boolean) =
        AppStore.editMessage(id, text, resend)
}
