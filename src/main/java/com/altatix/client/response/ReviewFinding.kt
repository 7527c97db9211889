package com.altatix.client.response

/** One named finding on a changed function, with the lines it points at on each side. */
data class ReviewFinding(
    val code: String,
    val title: String,
    val text: String,
    val baseLine: Int?,
    val headLine: Int?,
)
