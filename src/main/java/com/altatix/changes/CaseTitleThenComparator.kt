package com.altatix.changes

internal class CaseTitleThenComparator<T>(
    private val previousComparator: Comparator<T>,
) : Comparator<T> {
    override fun compare(
        a: T,
        b: T,
    ): Int {
        // Title only breaks ties from previousComparator; cases with equal weight and title still
        // compare as 0.
        val previousCompare = previousComparator.compare(a, b)
        return when {
            previousCompare != 0 -> previousCompare
            else -> compareValues((a as Case).title, (b as Case).title)
        }
    }
}
