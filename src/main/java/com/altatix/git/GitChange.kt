package com.altatix.git

/**
 * One changed file: [status] is "added", "modified", "deleted" or "renamed";
 * [path] the head path (the base path of a deleted file); [oldPath] the base
 * path of a renamed file; [basePath] and [headPath] the file on each side, null
 * where it is absent.
 */
data class GitChange(
    val path: String,
    val oldPath: String?,
    val status: String,
    val basePath: String?,
    val headPath: String?,
)
