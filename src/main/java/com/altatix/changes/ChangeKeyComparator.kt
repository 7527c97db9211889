/*
 * Compares two Changes purely on key; other fields never affect order.
 */
package com.altatix.changes

/**
 * Ascending by key.
 */
internal class ChangeKeyComparator : Comparator<Change> {
    override fun compare(
        a: Change,
        b: Change,
    ): Int = compareValues(a.key, b.key)
}
