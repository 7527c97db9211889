package com.altatix.client.response

/** A finding to show beside one line of a diff. */
data class DiffNote(
    val side: String,
    val line: Int,
    val code: String,
    val title: String,
    val text: String,
    val caseId: String? = null,
)
