package com.altatix.client.response

/** Why a case is in the review queue. */
data class ReviewReason(
    val code: String,
    val label: String,
    val detail: String,
)
