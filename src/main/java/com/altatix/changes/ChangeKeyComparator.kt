package com.altatix.changes

/**
 * Ascending by key; an element that is not a Change makes the cast throw.
 */
internal class ChangeKeyComparator<T> : Comparator<T> {
    override fun compare(
        a: T,
        b: T,
    ): Int = compareValues((a as Change).key, (b as Change).key)
}
