package com.altatix.changes

/**
 * Arguments are swapped so heavier changes sort first.
 */
internal class ChangeWeightDescendingComparator : Comparator<Change> {
    override fun compare(
        a: Change,
        b: Change,
    ): Int = compareValues(ReviewCases.weight(b), ReviewCases.weight(a))
}
