/*
 * A key function that returns null for every item.
 */
package ru.rennerio.app

object SidebarItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
