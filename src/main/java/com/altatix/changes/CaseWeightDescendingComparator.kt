/*
 * Orders Cases heaviest first by swapping b and a.
 */
package com.altatix.changes

internal class CaseWeightDescendingComparator : Comparator<Case> {
    override fun compare(
        a: Case,
        b: Case,
    ): Int = compareValues(b.weight, a.weight)
}
