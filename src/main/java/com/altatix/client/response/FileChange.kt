package com.altatix.client.response

/** One changed file of a listing: its paths, status, line counts, a note, and the ids of the cases that touch it. */
data class FileChange(
    val path: String,
    val oldPath: String?,
    val status: String,
    val added: Int,
    val removed: Int,
    val note: String?,
    val findings: List<String> = emptyList(),
)
