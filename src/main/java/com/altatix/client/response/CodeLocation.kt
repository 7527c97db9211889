package com.altatix.client.response

/** A span of lines in a file, and the symbol it belongs to. */
data class CodeLocation(
    val path: String,
    val startLine: Int,
    val endLine: Int,
    val symbol: String? = null,
)
