/*
 * Turns a list index into a key by applying key to that message.
 */
package ru.rennerio.app

class ItemKeyMapper(
    private val key: (ChatMessage) -> Any,
    private val items: List<ChatMessage>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
