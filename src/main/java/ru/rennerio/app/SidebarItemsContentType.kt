/*
 * Turns a per-item content-type function into an index-based lookup over items.
 */
package ru.rennerio.app

class SidebarItemsContentType(private val contentType: (Any?) -> Any?, private val items: List<Conversation>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
