package com.altatix.client.response

/** A changed function of a diffed file, its span on each side and its case. */
data class DiffFunction(
    val qualified: String,
    val status: String,
    val baseStart: Int?,
    val baseEnd: Int?,
    val headStart: Int?,
    val headEnd: Int?,
    val caseId: String?,
)
