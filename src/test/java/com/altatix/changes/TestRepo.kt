/*
 * Builds throwaway Git repositories for the change tests with JGit. write puts files into the
 * working tree, commit stages and commits them, and analyze commits a base and then a head before
 * running ChangeAnalysis on the range between the two commits, reading the repository through
 * GitRepository.
 */
package com.altatix.changes

import com.altatix.git.GitRepository
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlinx.coroutines.runBlocking
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.lib.PersonIdent

/** A Git repository in [dir] that a test writes files into and commits; a null text deletes the file. */
class TestRepo(val dir: Path) {
    /**
     * Each instance creates a new repository with main as its initial branch in the given folder.
     */
    private val git = Git.init().setDirectory(dir.toFile()).setInitialBranch("main").call()
    private val ident = PersonIdent("Test", "test@example.com")

    /** Writes [files] into the working tree. */
    fun write(files: Map<String, String?>) {
        for ((path, text) in files) {
            val file = dir.resolve(path)
            // Parent folders are created, so nested paths such as tests/test_orders.py work.
            if (text == null) Files.deleteIfExists(file) else file.also { it.parent.createDirectories() }.writeText(text)
        }
    }

    /** Writes and commits [files], returning the commit's sha. */
    fun commit(files: Map<String, String?>): String {
        write(files)
        git.add().addFilepattern(".").call()
        // A second add with update set stages deletions of tracked files, which the first add does
        // not.
        git.add().setUpdate(true).addFilepattern(".").call()
        return git.commit().setMessage("change").setAuthor(ident).setCommitter(ident).call().name
    }

    /** Commits [base], then [head], and analyses the range between them as the manager does. */
    fun analyze(base: Map<String, String?>, head: Map<String, String?>): RangeAnalysis {
        val from = commit(base)
        val to = commit(head)
        // The repository is closed once the analysis has finished.
        return GitRepository.shared(dir, "")!!.use { repo ->
            runBlocking { ChangeAnalysis.analyze(ChangeAnalysis.listing(repo, repo.resolve(from)!!, repo.resolve(to)!!)) }
        }
    }
}
