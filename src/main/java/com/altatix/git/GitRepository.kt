/*
 * Answers a review's reads from one JGit repository. It resolves revisions, picks a default range
 * and finds a merge base. It also lists changed files and reads file text. The working tree is a
 * GitRevision with a null sha: `changes` and `text` branch on that null and read the disk instead
 * of objects. Instances come only from `shared`, own the repository and must be closed. `state`
 * and `stamp` give cheap values that callers can compare between reads.
 */
package com.altatix.git

import org.eclipse.jgit.api.Git
import org.eclipse.jgit.diff.DiffAlgorithm
import org.eclipse.jgit.diff.DiffEntry.ChangeType
import org.eclipse.jgit.diff.DiffFormatter
import org.eclipse.jgit.diff.RawText
import org.eclipse.jgit.diff.RawTextComparator
import org.eclipse.jgit.lib.Constants
import org.eclipse.jgit.lib.ObjectId
import org.eclipse.jgit.lib.Repository
import org.eclipse.jgit.revwalk.RevWalk
import org.eclipse.jgit.revwalk.filter.RevFilter
import org.eclipse.jgit.storage.file.FileRepositoryBuilder
import org.eclipse.jgit.treewalk.CanonicalTreeParser
import org.eclipse.jgit.treewalk.FileTreeIterator
import org.eclipse.jgit.treewalk.TreeWalk
import org.eclipse.jgit.util.io.DisabledOutputStream
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes

/**
 * The reads of one Git repository. Revisions are commits, except the working
 * tree ("WORKTREE"), which a range may take as its head but never as its base.
 */
class GitRepository private constructor(private val repo: Repository) : AutoCloseable {
    companion object {
        private const val WORKTREE = "WORKTREE"
        /**
         * 1 shl 20 is 1,048,576 bytes; `text` returns no larger file.
         */
        private const val LIMIT = 1 shl 20

        /** The repository whose work tree holds [root]/[dir], searching upward; null when there is none. */
        fun shared(root: Path, dir: String): GitRepository? {
            // findGitDir searches upward from root/dir; gitDir stays null when it finds nothing.
            val builder = FileRepositoryBuilder().findGitDir(root.resolve(dir).toFile())
            return builder.gitDir?.let { GitRepository(builder.build()) }
        }

        /** The line edits that turn [base] into [head]. */
        fun edits(base: String, head: String): List<LineEdit> =
            DiffAlgorithm.getAlgorithm(DiffAlgorithm.SupportedAlgorithm.HISTOGRAM)
                .diff(RawTextComparator.DEFAULT, RawText(base.toByteArray()), RawText(head.toByteArray()))
                .map { LineEdit(it.beginA + 1, it.lengthA, it.beginB + 1, it.lengthB) }

        /**
         * A NUL byte marks the content as binary and yields null; anything else is decoded as
         * UTF-8.
         */
        private fun decode(bytes: ByteArray): String? = if (0.toByte() in bytes) null else bytes.decodeToString()
    }

    /** [rev] as a commit, or the working tree for "WORKTREE"; null when it names no commit. */
    fun resolve(rev: String): GitRevision? {
        // WORKTREE is handled here and never reaches repo.resolve.
        if (rev == WORKTREE) return GitRevision(rev, null, "working tree")
        // ^{commit} peels a tag to its commit. A rev that fails to parse throws, and runCatching
        // turns that into null; an unknown rev resolves to null.
        val sha = runCatching { repo.resolve("$rev^{commit}") }.getOrNull()?.name ?: return null
        // A rev given as a full sha is labelled by its first 8 characters, while a name such as
        // "main" is shown as given.
        return GitRevision(rev, sha, if (rev.equals(sha, ignoreCase = true)) sha.take(8) else rev)
    }

    /**
     * HEAD to the working tree when it has uncommitted changes, else HEAD~1 to
     * HEAD; null for a single commit with nothing uncommitted.
     */
    fun suggestedRange(): GitRange? = when {
        // Status scans the working tree, and untracked files also make it unclean.
        !Git.wrap(repo).status().call().isClean -> GitRange("HEAD", WORKTREE)
        // HEAD~1 resolves only when HEAD has a parent.
        resolve("HEAD~1") != null -> GitRange("HEAD~1", "HEAD")
        else -> null
    }

    /** The sha of the best common ancestor of revisions [a] and [b], null when they have none. */
    fun mergeBase(a: String, b: String): String? = RevWalk(repo).use { walk ->
        walk.revFilter = RevFilter.MERGE_BASE
        // With the MERGE_BASE filter, the first commit the walk yields is the merge base; `next()`
        // gives null when the histories never meet.
        walk.markStart(walk.parseCommit(repo.resolve(a)))
        walk.markStart(walk.parseCommit(repo.resolve(b)))
        walk.next()?.name
    }

    /**
     * The files that differ from [base] to [head], with renames detected. A
     * working-tree head is the files on disk, untracked ones included and
     * ignored ones left out.
     */
    fun changes(base: GitRevision, head: GitRevision): List<GitChange> =
        DiffFormatter(DisabledOutputStream.INSTANCE).use { diff ->
            diff.setRepository(repo)
            // Rename detection turns a delete and add of similar content into one RENAME entry.
            diff.isDetectRenames = true
            // The base must be a commit: a null sha here fails, which is why a range never takes
            // the working tree as its base.
            val from = ObjectId.fromString(base.sha)
            val entries = if (head.sha != null) {
                diff.scan(from, ObjectId.fromString(head.sha))
            } else {
                repo.newObjectReader().use {
                    // Compares the base commit's tree with the files on disk, so unstaged and
                    // unstaged-untracked edits both show.
                    diff.scan(CanonicalTreeParser(null, it, repo.parseCommit(from).tree), FileTreeIterator(repo))
                }
            }
            entries.map {
                when (it.changeType!!) {
                    // A copy is reported as a new file with no base side.
                    ChangeType.ADD, ChangeType.COPY -> GitChange(it.newPath, null, "added", null, it.newPath)
                    ChangeType.MODIFY -> GitChange(it.newPath, null, "modified", it.oldPath, it.newPath)
                    // A deleted file keeps its base path as `path`.
                    ChangeType.DELETE -> GitChange(it.oldPath, null, "deleted", it.oldPath, null)
                    ChangeType.RENAME -> GitChange(it.newPath, it.oldPath, "renamed", it.oldPath, it.newPath)
                }
            }
        }

    /**
     * The text of [path] at [revision], from disk for the working tree; null
     * when it is missing, binary or over 1 MiB.
     */
    fun text(revision: GitRevision, path: String): String? {
        if (revision.sha == null) {
            val file = repo.workTree.toPath().resolve(path)
            // Missing files, directories and files over LIMIT return null before any bytes are
            // read.
            if (!Files.isRegularFile(file) || Files.size(file) > LIMIT) return null
            return decode(Files.readAllBytes(file))
        }
        val tree = repo.parseCommit(ObjectId.fromString(revision.sha)).tree
        // forPath gives null when the path is absent, and takeIf drops entries that are not blobs,
        // such as trees.
        val id = TreeWalk.forPath(repo, path, tree)?.use { walk ->
            walk.getObjectId(0).takeIf { walk.getFileMode(0).objectType == Constants.OBJ_BLOB }
        } ?: return null
        val loader = repo.open(id, Constants.OBJ_BLOB)
        // The size is checked before the bytes are loaded.
        return if (loader.size > LIMIT) null else decode(loader.bytes)
    }

    /** The stamp of the working-tree file at [path], null when it is missing. */
    fun stamp(path: String): GitFileStamp? = try {
        // Only a missing file gives null; other I/O errors propagate.
        val attributes = Files.readAttributes(repo.workTree.toPath().resolve(path), BasicFileAttributes::class.java)
        GitFileStamp(attributes.size(), attributes.lastModifiedTime())
    } catch (e: NoSuchFileException) {
        null
    }

    /** A value that changes when HEAD, the index or the branch moves; null when HEAD names no commit. */
    fun state(): String? {
        // Before the first commit HEAD resolves to nothing, so the result is null.
        val head = repo.resolve(Constants.HEAD)?.name ?: return null
        val index = repo.indexFile
        // Joins HEAD's sha with the index file's length and mtime, so staging or committing
        // changes the value.
        return "$head ${index.length()} ${index.lastModified()}"
    }

    /** Releases the repository. */
    override fun close() = repo.close()
}
