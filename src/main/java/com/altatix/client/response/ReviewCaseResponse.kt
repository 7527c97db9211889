package com.altatix.client.response

/** One case in full: its summary, revisions, changed functions and files. */
data class ReviewCaseResponse(
    val summary: ReviewCaseSummary,
    val base: RevisionResponse,
    val head: RevisionResponse,
    val changes: List<SymbolChange>,
    val files: List<FileChange>,
)
