package com.altatix.changes

internal class AnalysisKept(
    private val manager: DefaultChangeManager,
    private val range: DefaultChangeManager.Range,
    private val of: Listing?,
    // Read only when the built listing arrives, since the holder may be set after this is created.
    private val mine: () -> DefaultChangeManager.Kept<DefaultChangeManager.Computed>,
) {
    /**
     * Each built listing for range becomes the source of the Kept holder returned by mine.
     */
    suspend fun run() = manager.compute(range, of) { built -> mine().source = built }
}
