package com.altatix.changes

/**
 * Arguments are swapped so heavier changes sort first; both elements must be Change at runtime.
 */
internal class ChangeWeightDescendingComparator<T> : Comparator<T> {
    override fun compare(
        a: T,
        b: T,
    ): Int = compareValues(ReviewCases.weight(b as Change), ReviewCases.weight(a as Change))
}
