package com.altatix.client.response

/** One hunk of a diff, starts 1-based. */
data class LineEditResponse(
    val baseStart: Int,
    val baseLines: Int,
    val headStart: Int,
    val headLines: Int,
)
