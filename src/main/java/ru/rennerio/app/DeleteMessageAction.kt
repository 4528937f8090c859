/*
 * Stateless callback that deletes the message with the given id through AppStore.
 */
package ru.rennerio.app

internal object DeleteMessageAction : (String) -> Unit {
    override fun invoke(id: String) = AppStore.deleteMessage(id)
}
