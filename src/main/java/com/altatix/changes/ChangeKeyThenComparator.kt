package com.altatix.changes

internal class ChangeKeyThenComparator<T>(
    private val previousComparator: Comparator<T>,
) : Comparator<T> {
    override fun compare(
        a: T,
        b: T,
    ): Int {
        // Key only breaks ties left by previousComparator, so it never reorders what that
        // comparator already separated.
        val previousCompare = previousComparator.compare(a, b)
        return when {
            previousCompare != 0 -> previousCompare
            else -> compareValues((a as Change).key, (b as Change).key)
        }
    }
}
