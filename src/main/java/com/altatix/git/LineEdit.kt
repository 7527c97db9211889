package com.altatix.git

/**
 * One hunk of a line diff, with 1-based starts. A pure insertion has
 * [baseLines] 0, a pure deletion [headLines] 0.
 */
data class LineEdit(
    val baseStart: Int,
    val baseLines: Int,
    val headStart: Int,
    val headLines: Int,
)
