package com.altatix.changes

/**
 * Ascending by Change key; the cast throws for any element that is not a Change.
 */
internal class QuietChangeKeyComparator<T> : Comparator<T> {
    override fun compare(
        a: T,
        b: T,
    ): Int = compareValues((a as Change).key, (b as Change).key)
}
