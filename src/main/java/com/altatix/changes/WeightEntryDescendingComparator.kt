/*
 * Orders map entries by the weight ReviewCases.WEIGHT gives their key, heaviest first.
 */
package com.altatix.changes

internal class WeightEntryDescendingComparator : Comparator<Map.Entry<String, *>> {
    /**
     * Keys absent from WEIGHT count as 0, so they sort after any positively weighted key.
     */
    override fun compare(
        a: Map.Entry<String, *>,
        b: Map.Entry<String, *>,
    ): Int = compareValues(ReviewCases.WEIGHT[b.key] ?: 0, ReviewCases.WEIGHT[a.key] ?: 0)
}
