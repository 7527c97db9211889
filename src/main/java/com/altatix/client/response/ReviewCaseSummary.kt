package com.altatix.client.response

/** A case as listed in a review: its reasons, paths, function count and line counts. */
data class ReviewCaseSummary(
    val id: String,
    val kind: String,
    val title: String,
    val reasons: List<ReviewReason>,
    val paths: List<String>,
    val functions: Int,
    val added: Int,
    val removed: Int,
)
