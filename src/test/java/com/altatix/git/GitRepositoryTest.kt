/*
 * Checks GitRepository against real JGit repositories made in a temporary folder. The save helper
 * stages and commits everything, and repo opens the shared repository for one read and closes it
 * afterwards. The tests cover listing changes between commits or against the working tree, reading
 * file text, suggesting a default range, finding a merge base, and turning two texts into line
 * edits.
 */
package com.altatix.git

import org.eclipse.jgit.api.Git
import org.eclipse.jgit.lib.PersonIdent
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class GitRepositoryTest {
    @TempDir
    lateinit var dir: Path

    private val me = PersonIdent("Tester", "tester@example.com")

    private fun write(path: String, text: String) = Files.writeString(dir.resolve(path), text)

    private fun git(): Git = Git.init().setDirectory(dir.toFile()).setInitialBranch("main").call()

    private fun Git.save(): String {
        add().addFilepattern(".").call()
        // setAll also stages changes and deletions of tracked files, and setSign(false) keeps
        // commits unsigned whatever the user's Git configuration says.
        return commit().setAll(true).setMessage("m").setAuthor(me).setCommitter(me).setSign(false).call().name
    }

    private fun <T> repo(read: (GitRepository) -> T): T = GitRepository.shared(dir, "")!!.use(read)

    @Test
    fun `lists the changes between two commits and reads their texts`() {
        val git = git()
        write("kept.txt", "one\n")
        write("gone.txt", "gone\n")
        write("old.txt", "a\nb\nc\nd\n")
        // The zero byte makes this file binary, so reading its text gives null.
        Files.write(dir.resolve("bin"), byteArrayOf(1, 0, 2))
        val first = git.save()
        write("kept.txt", "two\n")
        Files.delete(dir.resolve("gone.txt"))
        Files.move(dir.resolve("old.txt"), dir.resolve("new.txt"))
        write("added.txt", "added\n")
        git.save()
        repo { repo ->
            val base = repo.resolve("HEAD~1")!!
            val head = repo.resolve("HEAD")!!
            // A rename carries its old path and uses it as the base path; an added file has no
            // base path and a deleted file has no head path.
            assertEquals(
                setOf(
                    GitChange("added.txt", null, "added", null, "added.txt"),
                    GitChange("gone.txt", null, "deleted", "gone.txt", null),
                    GitChange("kept.txt", null, "modified", "kept.txt", "kept.txt"),
                    GitChange("new.txt", "old.txt", "renamed", "old.txt", "new.txt"),
                ),
                repo.changes(base, head).toSet(),
            )
            assertEquals("one\n", repo.text(base, "kept.txt"))
            assertNull(repo.text(base, "bin"))
            assertNull(repo.resolve("no-such-branch"))
        }
    }

    @Test
    fun `lists the working tree against a commit, leaving ignored files out`() {
        val git = git()
        write(".gitignore", "*.log\n")
        write("a.txt", "a\n")
        git.save()
        write("a.txt", "b\n")
        write("new.txt", "new\n")
        write("x.log", "log\n")
        // WORKTREE stands for the working tree; x.log is ignored through .gitignore and so is not
        // listed.
        repo { repo ->
            assertEquals(
                listOf(
                    GitChange("a.txt", null, "modified", "a.txt", "a.txt"),
                    GitChange("new.txt", null, "added", null, "new.txt"),
                ),
                repo.changes(repo.resolve("HEAD")!!, repo.resolve("WORKTREE")!!),
            )
        }
    }

    @Test
    fun `suggests a range by what is uncommitted and how many commits there are`() {
        val git = git()
        write("a.txt", "a\n")
        git.save()
        // A clean tree with one commit has no range to suggest.
        assertNull(repo { it.suggestedRange() })
        write("a.txt", "b\n")
        assertEquals(GitRange("HEAD", "WORKTREE"), repo { it.suggestedRange() })
        git.save()
        // Once the tree is clean again with two commits, the suggestion becomes the last commit.
        assertEquals(GitRange("HEAD~1", "HEAD"), repo { it.suggestedRange() })
    }

    @Test
    fun `finds where two branches split`() {
        val git = git()
        write("a.txt", "a\n")
        val split = git.save()
        write("a.txt", "main\n")
        git.save()
        git.checkout().setCreateBranch(true).setName("side").setStartPoint(split).call()
        write("b.txt", "side\n")
        git.save()
        // The merge base is the commit both branches started from.
        assertEquals(split, repo { it.mergeBase("main", "side") })
    }

    @Test
    fun `diffs two texts into line edits`() {
        assertEquals(
            listOf(LineEdit(2, 1, 2, 0), LineEdit(4, 0, 3, 1), LineEdit(5, 1, 5, 1)),
            GitRepository.edits("a\nb\nc\nd\ne\n", "a\nc\nx\nd\nE\n"),
        )
    }
}
