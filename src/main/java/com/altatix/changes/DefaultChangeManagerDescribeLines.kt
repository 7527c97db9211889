package com.altatix.changes

/**
 * Describes the lines [startLine]..[endLine] of [file] on the given side of the
 * base..head range, or null when the range or the file's diff can't be resolved.
 */
internal suspend fun DefaultChangeManager.describeLines(
    side: String,
    file: String,
    startLine: Int,
    endLine: Int,
    base: String,
    head: String,
): CaseText? {
    val range = runCatching { range(base, head) }.getOrNull() ?: return null
    // If the path has no diff of its own, it may be a file's old name: look it up
    // among the listing's reads and diff it under its current path.
    val response =
        runCatching { diff(base, head, file, null) }.getOrNull() ?: runCatching {
            val listing = listing(range, false)
            // This return leaves describeLines itself, not just the runCatching block, so an old
            // name that matches no read yields null.
            val read = listing.reads.firstOrNull { it.file.basePath == file } ?: return null
            diff(base, head, read.file.path, file)
        }.getOrNull() ?: return null
    // Without the computed cases the lines are still described, with no cases marked.
    val computed = runCatching { await(range, DefaultChangeManager.CONTEXT_WAIT_MS) }.getOrNull()
    // Any side other than "base", including an unknown value, describes the head side.
    val onHead = side != "base"
    // A worktree head is named as the working tree instead of by its label.
    val basis = if (onHead) if (range.head.isWorktree) "the working tree" else range.head.label else range.base.label
    val rangeText = "base ${range.base.label} → head ${range.head.label}"
    return ReviewText.lines(
        file,
        onHead,
        basis,
        range.base.label,
        response,
        startLine,
        endLine,
        computed?.cases,
    ) { ReviewText.case(rangeText, range.base.label, range.head.label, it).text }
}
