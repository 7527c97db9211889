/*
 * Lists the repository folders in a root. It gives "" when the root has a .git, then each direct
 * child that has a .git, sorted by name. Deeper folders are not searched, and a .git counts
 * whether it is a file or a folder.
 */
package com.altatix.git

import java.nio.file.Files
import java.nio.file.Path

/** Finds the repositories in a folder. */
class GitScopes {
    /**
     * The folders below [root] that hold a repository, relative to it: "" when
     * [root] itself has a .git, then its direct subfolders that have one, sorted.
     */
    fun lookup(root: Path): List<String> {
        // `use` closes the directory stream that Files.list opens.
        val below = Files.list(root).use { paths ->
            paths.filter { Files.exists(it.resolve(".git")) }.map { it.fileName.toString() }.sorted().toList()
        }
        return listOfNotNull("".takeIf { Files.exists(root.resolve(".git")) }) + below
    }
}
