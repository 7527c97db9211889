package com.altatix.client.response

/** Where a changed function stands on one side, and its signature. */
data class ChangeSide(
    val startLine: Int,
    val endLine: Int,
    val signature: String,
)
