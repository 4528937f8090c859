/*
 * Sorts pinned conversations first, because swapping a and b puts true before false.
 */
package ru.rennerio.app

import kotlin.comparisons.compareValues

internal val pinnedFirstComparator = Comparator<Conversation> { a, b ->
    compareValues(b.pinned, a.pinned)
}
