package com.altatix.changes

import com.altatix.client.response.ChangeSide
import com.altatix.client.response.DiffFunction
import com.altatix.client.response.DiffNote
import com.altatix.client.response.LineEditResponse
import com.altatix.client.response.ReviewCaseResponse
import com.altatix.client.response.ReviewCaseSummary
import com.altatix.client.response.ReviewDiffResponse
import com.altatix.client.response.ReviewResponse
import com.altatix.client.response.RevisionResponse
import com.altatix.client.response.SymbolChange
import com.altatix.git.GitReads
import com.altatix.git.GitRepository
import com.altatix.git.GitRevision
import com.altatix.git.GitScopes
import com.altatix.workspace.WorkspaceException
import com.altatix.workspace.WorkspaceManager
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Reviews a range of Git history: lists the files that changed between two
 * revisions, analyses the range on the service's own scope and groups the
 * changed symbols into cases. Listings and analyses are cached per range, at
 * most [KEPT] of each; a newly started analysis cancels older ones that are
 * still running.
 */
internal class DefaultChangeManager(
    private val workspace: WorkspaceManager,
    private val analyze: suspend (Listing) -> RangeAnalysis,
    private val position: () -> Long? = { null },
    private val nanos: () -> Long = NanoTime,
    private val scopes: GitScopes = GitScopes(),
) : ChangeManager, AutoCloseable {

    // The secondary constructor analyses with ChangeAnalysis.analyze and reads time from
    // System.nanoTime.
    constructor(workspace: WorkspaceManager, position: () -> Long? = { null }, scopes: GitScopes = GitScopes()) :
        this(workspace, AnalyzeFunction(ChangeAnalysis), position, scopes = scopes)

    /** Cancelled on close, together with every listing and analysis still running on it. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineName("review-analysis"))
    // One counter serves both creation order and last use, across both caches, so every value it
    // gives is unique.
    private val clock = AtomicLong()
    private val listings = ConcurrentHashMap<String, Kept<Listing>>()
    private val analyses = ConcurrentHashMap<String, Kept<Computed>>()

    companion object {
        /** How long a request waits for a range's analysis by default. */
        private const val ANALYSIS_WAIT_MS = 300_000L

        /** How long a contextual lookup waits for the range's analysis. */
        internal const val CONTEXT_WAIT_MS = 30_000L

        /** How many listings and analyses stay cached at once. */
        private const val KEPT = 4
    }

    override fun close() = scope.cancel()

    override suspend fun review(base: String?, head: String?): ReviewResponse = withContext(Dispatchers.IO) {
        val range = runInterruptible { range(base, head) }
        // Only a worktree head can change between calls, so only its listing is checked for
        // freshness. Commit ranges reuse any cached listing.
        val listing = listing(range, range.head.isWorktree)
        // Only a worktree-headed listing is handed to the analysis as its source.
        val analysis = analysis(range, listing.takeIf { range.head.isWorktree })
        // Review does not wait for the analysis. It reports one only if it has already finished,
        // and otherwise analyzed is false.
        runInterruptible { response(range, listing, analysis.finished()) }
    }

    override suspend fun peek(base: String, head: String): ReviewResponse = withContext(Dispatchers.IO) {
        // Starts no analysis: shows one only if it has already finished.
        val range = runInterruptible { range(base, head) }
        val listing = listing(range, range.head.isWorktree)
        runInterruptible { response(range, listing, done(range)) }
    }

    override suspend fun cases(base: String?, head: String?): ReviewResponse = withContext(Dispatchers.IO) {
        val range = range(base, head)
        // Responding with the analysis's own listing keeps the file counts consistent with its
        // cases.
        val analysis = await(range)
        response(range, analysis.listing, analysis)
    }

    private fun response(range: Range, listing: Listing, analysis: Computed?): ReviewResponse {
        val byFile = HashMap<String, MutableList<String>>()
        // A case is listed under every path it touches, so one file can carry several case ids.
        analysis?.cases?.forEach { case -> paths(case).forEach { byFile.getOrPut(it) { mutableListOf() }.add(case.id) } }
        // A head whose commit is already in the base has nothing of its own to review.
        val baseRevision = revision(range.base, range.tip).let {
            // The note is added only when the head's commit is the merge base itself and the two
            // revisions were named differently. Example: asking base main, head feature, where
            // feature is an ancestor of main.
            if (range.head.sha == null || range.head.sha != range.base.sha || range.base.rev == range.head.rev) {
                it
            } else {
                it.copy(
                    note = "Everything on ${range.head.label} is already in ${range.base.label}: " +
                        "there is nothing of its own to review.",
                )
            }
        }
        return ReviewResponse(
            base = baseRevision,
            head = revision(range.head),
            cases = analysis?.cases?.map(::summary) ?: emptyList(),
            files = listing.files.size,
            added = listing.added,
            removed = listing.removed,
            changed = analysis?.analysis?.changes?.count { !it.quiet } ?: 0,
            notes = analysis?.analysis?.notes ?: emptyList(),
            listing = listing.files.map { it.copy(findings = byFile[it.path] ?: emptyList()) },
            analyzed = analysis != null,
            dir = range.dir,
        )
    }

    /** Every path a case touches, both sides of a moved change included. */
    private fun paths(c: Case): List<String> =
        (c.changes.flatMap { listOfNotNull(it.head?.side?.path, it.base?.side?.path) } + c.files.map { it.path }).distinct()

    override suspend fun case(base: String, head: String, id: String): ReviewCaseResponse? = withContext(Dispatchers.IO) {
        val range = range(base, head)
        val analysis = await(range)
        val case = analysis.cases.firstOrNull { it.id == id } ?: return@withContext null
        ReviewCaseResponse(
            summary(case),
            revision(analysis.range.base),
            revision(analysis.range.head),
            case.changes.map(::symbolChange),
            case.files,
        )
    }

    override suspend fun diff(base: String, head: String, path: String, basePath: String?): ReviewDiffResponse =
        withContext(Dispatchers.IO) {
            val range = runInterruptible { range(base, head) }
            // The cached listing may predate recent edits to the working tree, which is why a
            // missing file gets the message from gone.
            val listing = listing(range, fresh = false)
            runInterruptible { diff(range, listing, path, basePath) }
        }

    private fun diff(range: Range, listing: Listing, path: String, basePath: String?): ReviewDiffResponse {
        // A blank base path matches the file by its path alone.
        val read = listing.reads.firstOrNull {
            it.file.path == path && (basePath.isNullOrBlank() || it.file.basePath == basePath)
        }
            ?: throw WorkspaceException(404, gone(range, "$path no longer differs from ${range.base.label}", "That file did not change in this range"))
        // A file that is text on only one side still gets a diff with the other side null.
        if (read.baseText == null && read.headText == null) {
            throw WorkspaceException(404, "That file is not text at either revision")
        }
        val edits = read.edits.map { LineEditResponse(it.baseStart, it.baseLines, it.headStart, it.headLines) }
        val changes = read.changed.first
        // Links each change to its case, but only if the range's analysis has already finished.
        val caseByKey = done(range)?.cases
            ?.flatMap { c -> c.changes.map { it.key to c.id } }?.toMap() ?: emptyMap()
        val functions = changes.map { fn ->
            DiffFunction(
                qualified = fn.fn.symbol.qualified,
                status = fn.status,
                baseStart = fn.base?.symbol?.startLine, baseEnd = fn.base?.symbol?.endLine,
                headStart = fn.head?.symbol?.startLine, headEnd = fn.head?.symbol?.endLine,
                caseId = caseByKey[fn.key],
            )
        }
        // Quiet changes contribute no notes; a finding without a line is skipped.
        val notes = changes.filter { !it.quiet }.flatMap { fn ->
            fn.findings.mapNotNull { note ->
                val line = note.headLine ?: note.baseLine ?: return@mapNotNull null
                // When a finding has both lines, it is placed on the head side.
                DiffNote(if (note.headLine != null) "head" else "base", line, note.code, note.title, note.text,
                    caseId = caseByKey[fn.key])
            }
        }
        return ReviewDiffResponse(
            base = read.baseText,
            head = read.headText,
            edits = edits,
            functions = functions.sortedWith(diffStartComparator),
            // The same note on the same side and line is shown once.
            notes = notes.distinctBy { "${it.side}${it.line}${it.title}" },
        )
    }

    /** Describes a case of the range, or the range itself when no case is given. */
    override suspend fun describe(base: String, head: String, caseId: String?, page: Int): CaseText? =
        withContext(Dispatchers.IO) {
            ChangeDescription(caseId, this@DefaultChangeManager, page, base, head).run()
        }

    /** Describes a span of lines on one side of a changed file. */
    override suspend fun describeLines(
        base: String,
        head: String,
        file: String,
        side: String,
        startLine: Int,
        endLine: Int,
    ): CaseText? = withContext(Dispatchers.IO) {
        describeLines(side, file, startLine, endLine, base, head)
    }

    /**
     * Resolves the range in the first of the folder's Git scopes that has a
     * repository. If every scope refuses, the first refusal is thrown.
     */
    internal fun range(base: String?, head: String?): Range {
        val root = workspace.root ?: throw WorkspaceException(409, "Open a folder first")
        // With no scopes found, the root is tried once with an empty directory.
        val dirs = scopes.lookup(root).ifEmpty { listOf("") }
        var refusal: WorkspaceException? = null
        for (dir in dirs) {
            try {
                // A null range means this scope has no repository, and the next one is tried. A
                // later success wins over an earlier refusal.
                range(root, dir, base, head)?.let { return it }
            } catch (failure: WorkspaceException) {
                if (refusal == null) refusal = failure
            }
        }
        throw refusal ?: WorkspaceException(409, "This folder is not in a Git repository, so there is no history to review")
    }

    private fun range(root: Path, dir: String, base: String?, head: String?): Range? {
        val repository = GitRepository.shared(root, dir) ?: return null
        return repository.use { repo ->
            // A missing base or head falls back to the repository's suggested range.
            val suggested = if (base.isNullOrBlank() || head.isNullOrBlank()) {
                repo.suggestedRange() ?: throw WorkspaceException(409,
                    "This repository has a single commit and no uncommitted changes: nothing to compare yet")
            } else {
                null
            }
            // suggested is non-null whenever base or head is blank, so the !! holds. A worktree is
            // refused as a base.
            val asked = repo.resolve(base?.ifBlank { null } ?: suggested!!.base)?.takeIf { !it.isWorktree }
                ?: throw WorkspaceException(400, "The base is not a commit in this repository: ${base?.take(80)}")
            val to = repo.resolve(head?.ifBlank { null } ?: suggested!!.head)
                ?: throw WorkspaceException(400, "The head is not a revision in this repository: ${head?.take(80)}")
            Range(root, dir, since(repo, asked, to), to, asked.sha)
        }
    }

    /** The message for a file missing from the listing: a working tree may have moved since it was read. */
    private fun gone(range: Range, moved: String, never: String): String =
        if (range.head.isWorktree) "$moved: the working tree changed since this list was read. Reload the change."
        else never

    /**
     * The range's listing. A [fresh] request reuses the cached listing only
     * while it is still current, otherwise any cached one is reused.
     */
    internal suspend fun listing(range: Range, fresh: Boolean): Listing {
        var started: Kept<Listing>? = null

        fun start(before: Kept<Listing>?, seen: Seen?): Kept<Listing> =
            Kept(scope.async { listingStart(range, before) }, clock.incrementAndGet()).also {
                it.seen = seen
                started = it
            }

        val kept = if (fresh) {
            val before = listings[range.key]
            val now = seen(range)
            if (before != null && current(before, now)) {
                before
            } else {
                start(before, now).also { listings[range.key] = it }
            }
        } else {
            // A non-fresh request never re-reads a cached listing. Because its seen stays null, a
            // later fresh request always treats it as out of date.
            listings.computeIfAbsent(range.key) { start(null, null) }
        }
        // A listing started here is dropped from the cache again if it fails.
        started?.let { mine ->
            mine.value.invokeOnCompletion { failure -> if (failure != null) listings.remove(range.key, mine) }
        }
        remember(listings, kept)
        return kept.value.await()
    }

    /**
     * The edit tracker's position and the repository's state at this moment,
     * or null when either is unknown. [Seen.at] comes from [nanos].
     */
    internal class Seen(val state: String, val position: Long, val at: Long)

    private suspend fun seen(range: Range): Seen? {
        val position = position() ?: return null
        /**
         * With no repository handle or no state, seen is null and the next fresh request starts a
         * new read.
         */
        val state = runInterruptible(Dispatchers.IO) { range.open()?.use { it.state() } } ?: return null
        return Seen(state, position, nanos())
    }

    /** Whether [kept] was read at the same state and position as [now], and recently enough. */
    private fun current(kept: Kept<Listing>, now: Seen?): Boolean {
        val then = kept.seen ?: return false
        // The nanos readings are compared by difference, so the age check holds across counter
        // overflow. A cancelled listing is never current.
        return now != null && !kept.value.isCancelled && then.state == now.state && then.position == now.position &&
            now.at - then.at < GitReads.STATUS_AGE.toNanos()
    }

    /** Reads the range's listing from its repository, reusing [before] where it can. */
    internal fun read(range: Range, before: Listing?): Listing {
        val repository = range.open()
            ?: throw WorkspaceException(409, "The repository of this range is gone")
        return repository.use { ChangeAnalysis.listing(it, range.base, range.head, before) }
    }

    private fun analysis(range: Range, of: Listing? = null): Deferred<Computed> {
        // A cached analysis of another listing, or one that ended without a
        // result, is dropped and cancelled.
        analyses[range.key]?.let { now ->
            val stale = of != null && now.source !== of || now.value.isCompleted && now.value.finished() == null
            // The conditional remove means only the caller that actually removed the entry
            // cancels it. A replacement put there meanwhile is left alone.
            if (stale && analyses.remove(range.key, now)) {
                now.value.cancel()
            }
        }
        var started: Kept<Computed>? = null
        val kept = analyses.computeIfAbsent(range.key) {
            // The coroutine is created lazily, so it cannot run before mine is assigned or while
            // computeIfAbsent still holds the map entry; it is started only after the entry is in
            // the map.
            lateinit var mine: Kept<Computed>
            mine = Kept(
                scope.async(start = CoroutineStart.LAZY) { AnalysisKept(this@DefaultChangeManager, range, of) { mine }.run() },
                clock.incrementAndGet(),
            )
            mine.source = of
            mine.also { started = it }
        }
        // An analysis started here cancels and drops older ones still running.
        started?.let { mine ->
            mine.value.start()
            // This sweeps every range, not just this key. Each older analysis still running is
            // cancelled and dropped. Finished ones stay cached until pruned.
            analyses.entries.removeIf { (_, other) ->
                (other.order < mine.order && !other.value.isCompleted).also { older ->
                    if (older) other.value.cancel()
                }
            }
        }
        remember(analyses, kept)
        return kept.value
    }

    /** Analyses [of], or a listing read for the range, which is then passed to [from]. */
    internal suspend fun compute(range: Range, of: Listing?, from: (Listing) -> Unit): Computed {
        // Setting the source here lets a later review see which listing this analysis was made
        // from.
        val listing = of ?: listing(range, fresh = false).also(from)
        val analysis = analyze(listing)
        val cases = ReviewCases.of(analysis) { change ->
            val id = change.head?.symbol?.id?.takeIf { workspace.node(it) != null } ?: return@of null
            workspace.edges(id, false).filter { it.type == "call" }.map { it.from }
        }
        return Computed(range, listing, analysis, cases)
    }

    private fun done(range: Range): Computed? = analyses[range.key]?.value?.finished()

    /** Waits up to [waitMillis] for [range]'s analysis, mapping its failures to workspace errors. */
    internal suspend fun await(range: Range, waitMillis: Long = ANALYSIS_WAIT_MS): Computed {
        // Without a listing, a cached analysis of the range is reused unless it ended without a
        // result. Otherwise a new one is started on a listing that may come from the cache.
        val analysis = analysis(range)
        try {
            // A timeout ends only this wait. The analysis keeps running on the service scope for
            // later requests.
            return withTimeoutOrNull(waitMillis) { AwaitComputed(analysis).run() }
                ?: throw WorkspaceException(503, "The range is still being analysed")
        } catch (e: CancellationException) {
            // Rethrows if the caller itself was cancelled; otherwise the
            // analysis was cancelled in favour of a newer one.
            currentCoroutineContext().ensureActive()
            throw WorkspaceException(409, "A newer range replaced this one")
        } catch (e: WorkspaceException) {
            // This is caught before Exception so that its status code is kept rather than turned
            // into a 500.
            throw e
        } catch (e: Exception) {
            // The message is cut to 200 characters; a null message prints as null.
            throw WorkspaceException(500, "Could not analyse this range: ${e.message?.take(200)}")
        }
    }

    private fun summary(case: Case) = ReviewCaseSummary(
        case.id, case.kind, case.title, case.reasons, paths(case),
        case.changes.size, case.changes.sumOf { it.added } + case.files.sumOf { it.added },
        case.changes.sumOf { it.removed } + case.files.sumOf { it.removed },
    )

    private fun symbolChange(change: Change): SymbolChange {
        val symbol = change.fn.symbol
        // The head symbol's id, if the workspace graph has a node for it.
        val indexed = change.head?.symbol?.id?.takeIf { workspace.node(it) != null }
        val quiet = change.quiet
        return SymbolChange(
            key = change.key, name = symbol.name, owner = symbol.owner, kind = symbol.kind,
            status = change.status, path = change.fn.side.path, basePath = change.base?.side?.path?.takeIf { it != change.fn.side.path },
            base = change.base?.let { ChangeSide(it.symbol.startLine, it.symbol.endLine, it.signature) },
            head = change.head?.let { ChangeSide(it.symbol.startLine, it.symbol.endLine, it.signature) },
            id = indexed,
            callers = indexed?.let { id ->
                workspace.edges(id, false).count { it.type == "call" }
            },
            findings = if (quiet) emptyList() else change.findings,
            steps = if (quiet) emptyList() else change.delta.steps,
            rows = if (quiet) emptyList() else change.delta.rows,
            exits = if (quiet) emptyList() else change.delta.exits,
        )
    }

    internal class Computed(
        val range: Range,
        val listing: Listing,
        val analysis: RangeAnalysis,
        val cases: List<Case>,
    )

    /** Marks [kept] as just used and prunes [map] down to [KEPT] entries, least recently used first. */
    private fun <T> remember(map: ConcurrentHashMap<String, Kept<T>>, kept: Kept<T>) {
        kept.used = clock.incrementAndGet()
        /**
         * Each pass removes the least recently used entry, and only if it is still the same entry.
         * A pruned entry is forgotten but not cancelled. Once the map is empty, minByOrNull gives
         * null and the loop returns.
         */
        while (map.size > KEPT) map.entries.minByOrNull { it.value.used }?.let { map.remove(it.key, it.value) } ?: return
    }

    /** The value if this completed without being cancelled or failing, else null. */
    private fun <T> Deferred<T>.finished(): T? = if (isCompleted && !isCancelled) getCompleted() else null

    /** The merge base of [base] and [head], so the review starts where the head left the base. */
    private fun since(repo: GitRepository, base: GitRevision, head: GitRevision): GitRevision {
        // A worktree head has no sha, so its merge base is taken from HEAD. The base's sha is
        // never null here, because a worktree base is refused at resolve time.
        val split = repo.mergeBase(base.sha!!, head.sha ?: "HEAD") ?: return base
        if (split == base.sha) return base
        // This keeps the base's rev and label but swaps in the merge-base commit.
        return GitRevision(base.rev, split, base.label)
    }

    /** Describes [revision], noting when it differs from the commit that was [asked] for. */
    internal fun revision(revision: GitRevision, asked: String? = null): RevisionResponse {
        val sha = revision.sha
        val note = if (asked != null && sha != null && asked != sha) {
            "Compared from where the head left ${revision.label} (${sha.take(8)}). " +
                "Commits made on ${revision.label} since then are not part of this review."
        } else {
            null
        }
        return RevisionResponse(revision.rev, revision.sha, revision.label, note)
    }

    /**
     * A cached listing or analysis. [order] is when it was created, [used]
     * when it was last requested; [source] is the listing an analysis was
     * made from and [seen] what a listing was read at.
     */
    internal class Kept<T>(val value: Deferred<T>, val order: Long) {
        /**
         * A new entry counts as used when it is created.
         */
        @Volatile var used = order

        @Volatile var source: Listing? = null

        @Volatile var seen: Seen? = null
    }

    /**
     * A review range: the folder's root, the repository directory below it,
     * the base (moved to the merge base) and head revisions, and the base
     * commit that was originally resolved.
     */
    internal class Range(
        val root: Path,
        val dir: String,
        val base: GitRevision,
        val head: GitRevision,
        val tip: String?,
    ) {
        /** The cache key, built from the resolved commits; a working-tree head is keyed as such. */
        val key = "$root|$dir|${base.sha}|${head.sha ?: "WORKTREE"}"

        /** A handle on the range's repository, for the duration of a read. */
        fun open(): GitRepository? = GitRepository.shared(root, dir)
    }
}
