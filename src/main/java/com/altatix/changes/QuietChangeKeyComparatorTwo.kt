package com.altatix.changes

/**
 * Orders changes by ascending key.
 */
internal class QuietChangeKeyComparatorTwo : Comparator<Change> {
    override fun compare(
        a: Change,
        b: Change,
    ): Int = compareValues(a.key, b.key)
}
