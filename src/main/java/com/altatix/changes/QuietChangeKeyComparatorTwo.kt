package com.altatix.changes

/**
 * Orders changes by ascending key; each element must be a Change at runtime.
 */
internal class QuietChangeKeyComparatorTwo<T> : Comparator<T> {
    override fun compare(
        a: T,
        b: T,
    ): Int = compareValues((a as Change).key, (b as Change).key)
}
