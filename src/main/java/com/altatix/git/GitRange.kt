package com.altatix.git

/** A range of history to review, as the revs of its [base] and [head]. */
data class GitRange(
    val base: String,
    val head: String,
)
