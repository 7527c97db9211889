package com.altatix.client.response

/** A reviewed range: its revisions, cases, file listing and totals. */
data class ReviewResponse(
    val base: RevisionResponse,
    val head: RevisionResponse,
    val cases: List<ReviewCaseSummary>,
    val files: Int,
    val added: Int,
    val removed: Int,
    val changed: Int,
    val notes: List<String>,
    val listing: List<FileChange>,
    val analyzed: Boolean,
    val dir: String,
)
