/*
 * Maps a list index to that message's content type through the given contentType function.
 */
package ru.rennerio.app

class ItemContentTypeMapper(
    private val contentType: (ChatMessage) -> Any?,
    private val items: List<ChatMessage>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
