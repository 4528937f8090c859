/*
 * Adapts a Compose clipboard manager into a plain function that copies a string to the clipboard.
 */
package ru.rennerio.app

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

class RenneRioAppClipboardCopier(
    private val clipboard: ClipboardManager
) : (String) -> Unit {
    override fun invoke(text: String) {
        clipboard.setText(AnnotatedString(text))
    }
}
