package com.altatix.changes

/**
 * Higher WEIGHT sorts first; a key missing from WEIGHT counts as weight 0.
 */
internal class WeightEntryDescendingComparator<T> : Comparator<T> {
    override fun compare(
        a: T,
        b: T,
    ): Int = compareValues(ReviewCases.WEIGHT[(b as Map.Entry<String, Any?>).key] ?: 0, ReviewCases.WEIGHT[(a as Map.Entry<String, Any?>).key] ?: 0)
}
