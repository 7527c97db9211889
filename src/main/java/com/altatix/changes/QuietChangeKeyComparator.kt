/*
 * Compares Changes solely by key; equal keys compare as zero, whatever else differs.
 */
package com.altatix.changes

/**
 * Ascending by Change key.
 */
internal class QuietChangeKeyComparator : Comparator<Change> {
    override fun compare(
        a: Change,
        b: Change,
    ): Int = compareValues(a.key, b.key)
}
