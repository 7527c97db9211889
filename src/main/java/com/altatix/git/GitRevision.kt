package com.altatix.git

/**
 * A revision as resolved in a repository: [rev] as it was asked for, [sha] the
 * commit it names (null for the working tree) and [label] what the user reads.
 */
data class GitRevision(
    val rev: String,
    val sha: String?,
    val label: String,
) {
    /** Whether this is the working tree rather than a commit. */
    val isWorktree: Boolean get() = sha == null
}
