/*
 * Extends another Change ordering with an ascending-key tiebreak for Changes that ordering ranks
 * equal.
 */
package com.altatix.changes

internal class ChangeKeyThenComparator(
    private val previousComparator: Comparator<Change>,
) : Comparator<Change> {
    override fun compare(
        a: Change,
        b: Change,
    ): Int {
        val previousCompare = previousComparator.compare(a, b)
        return when {
            // Key is consulted only when this is zero.
            previousCompare != 0 -> previousCompare
            else -> compareValues(a.key, b.key)
        }
    }
}
