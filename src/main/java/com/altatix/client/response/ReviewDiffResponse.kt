package com.altatix.client.response

/** One file's texts at each side, its edits, its changed functions and the notes beside them. */
data class ReviewDiffResponse(
    val base: String?,
    val head: String?,
    val edits: List<LineEditResponse>,
    val functions: List<DiffFunction>,
    val notes: List<DiffNote>,
)
