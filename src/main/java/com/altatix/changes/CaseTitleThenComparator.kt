/*
 * Orders Cases by a supplied comparator, falling back to ascending title only when that comparator
 * reports a tie.
 */
package com.altatix.changes

internal class CaseTitleThenComparator(
    private val previousComparator: Comparator<Case>,
) : Comparator<Case> {
    override fun compare(
        a: Case,
        b: Case,
    ): Int {
        val previousCompare = previousComparator.compare(a, b)
        return when {
            // Any nonzero result passes through untouched.
            previousCompare != 0 -> previousCompare
            else -> compareValues(a.title, b.title)
        }
    }
}
