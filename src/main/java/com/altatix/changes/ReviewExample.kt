/*
 * Command-line entry that opens a change manager on the folder in args[0] and asks it for the
 * cases of the optional base and head revisions. It then prints the range description followed by
 * each case's description, with a blank line between them.
 */
package com.altatix.changes

import com.altatix.workspace.WorkspaceManager
import java.nio.file.Path
import kotlinx.coroutines.runBlocking

/**
 * Reviews a range of the Git repository in a folder and prints the overview and each case:
 * `main(folder, [base], [head])`. With no base and head the repository's suggested range is taken.
 */
fun main(args: Array<String>) = runBlocking {
    // `use` closes the manager once printing ends, even when a call throws.
    DefaultChangeManager(WorkspaceManager(Path.of(args[0]))).use { manager ->
        val review = manager.cases(args.getOrNull(1), args.getOrNull(2))
        // A null case id asks for the description of the whole range. A null result prints as
        // "null".
        println(manager.describe(review.base.rev, review.head.rev, null)?.text)
        for (case in review.cases) {
            println()
            println(manager.describe(review.base.rev, review.head.rev, case.id)?.text)
        }
    }
}
