package com.altatix.client.response

/** One end of a reviewed range: the revision asked for, the commit it names, its label and a note. */
data class RevisionResponse(
    val rev: String,
    val sha: String?,
    val label: String,
    val note: String? = null,
)
