package com.altatix.sourceparser

/** One control-flow block of a callable. Lines are 1-based and inclusive. */
data class ParsedBlock(
    /** "entry", "branch", "loop", "return", "throw" or "statement". */
    val kind: String,
    /** The block's first line. */
    val line: Int,
    /** The block's last line. */
    val endLine: Int,
    /** A short name such as "If x > 1", folded and cut to 60 characters. */
    val title: String,
    /** The first line of the block's statement, trimmed. */
    val text: String,
)
