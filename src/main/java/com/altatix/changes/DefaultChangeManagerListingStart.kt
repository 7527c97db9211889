package com.altatix.changes

/**
 * Reads the listing for [range], handing on the listing that [before] holds once
 * it completes; a failed earlier listing counts as none.
 */
internal suspend fun DefaultChangeManager.listingStart(
    range: DefaultChangeManager.Range,
    before: DefaultChangeManager.Kept<Listing>?,
): Listing {
    // Waits for the earlier listing to finish so its result can seed this read.
    val listing = before?.value?.let { runCatching { it.await() }.getOrNull() }
    return read(range, listing)
}
