/*
 * Turns a per-item key function into an index-based lookup over items.
 */
package ru.rennerio.app

class SidebarItemsKey(private val key: (Any?) -> Any?, private val items: List<Conversation>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
