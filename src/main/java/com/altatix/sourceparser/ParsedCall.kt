package com.altatix.sourceparser

/** One call made in a callable's body. */
data class ParsedCall(
    /** The id of the innermost callable the call is made in. */
    val callerId: String,
    /** The call's 1-based line. */
    val line: Int,
    /** The text of the object the call is made on, or null when there is none. */
    val receiver: String?,
    /** The called name; a constructor call is named by its type. */
    val name: String,
)
