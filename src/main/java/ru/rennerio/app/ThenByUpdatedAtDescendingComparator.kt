/*
 * Extends any conversation comparator so that ties fall back to the most recently updated
 * conversation first.
 */
package ru.rennerio.app

import kotlin.comparisons.compareValues

internal fun Comparator<Conversation>.thenByUpdatedAtDescending(): Comparator<Conversation> = Comparator { a, b ->
    val result = this@thenByUpdatedAtDescending.compare(a, b)
    if (result != 0) result else compareValues(b.updatedAt, a.updatedAt)
}
