/*
 * Content-type function that ignores its item and always returns null.
 */
package ru.rennerio.app

object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
