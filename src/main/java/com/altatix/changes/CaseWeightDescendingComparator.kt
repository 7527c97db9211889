package com.altatix.changes

/**
 * Arguments are swapped, giving descending weight: a heavier Case sorts before a lighter one.
 */
internal class CaseWeightDescendingComparator<T> : Comparator<T> {
    override fun compare(
        a: T,
        b: T,
    ): Int = compareValues((b as Case).weight, (a as Case).weight)
}
