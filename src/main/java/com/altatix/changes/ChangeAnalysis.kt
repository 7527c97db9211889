package com.altatix.changes

import com.altatix.client.response.FileChange
import com.altatix.git.GitChange
import com.altatix.git.GitRepository
import com.altatix.git.GitRevision
import com.altatix.git.LineEdit
import com.altatix.sourceparser.Language
import com.altatix.sourceparser.ParseLimit
import com.altatix.sourceparser.ParsedSymbol
import com.altatix.sourceparser.SourceParser
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Reads and parses the changed files of a range.
 *
 * [listing] reads every changed file from git. [analyze] parses and diffs those files, suspending while the parsing
 * runs on the shared parse dispatcher.
 */
object ChangeAnalysis {
    private const val MAX_PARSED = 400

    private const val RENAMED = 0.8
    private const val MOVED = 0.6
    private const val MIN_WORDS = 6
    private val WORD = Regex("[A-Za-z_][A-Za-z0-9_]*|\\d+")

    // What counts as a test file by path: directories named test, tests, __tests__, spec or specs, a Test, Tests,
    // Spec or IT suffix on the class name, a .test. or .spec. infix before the extension, and a test_ prefix on the
    // file name itself.
    val TEST_PATH = Regex("(^|/)(tests?|__tests__|spec|specs)/|(Test|Tests|Spec|IT)\\.[A-Za-z]+$|[._-](test|spec)\\.[A-Za-z]+$|(^|/)test_[^/]+$")

    /**
     * Read every changed file's text from git and decide which parser reads it.
     *
     * On a working tree, a file whose stamp has not changed keeps its previous reading, and when no file changed at
     * all the previous listing is returned as it is.
     */
    fun listing(repo: GitRepository, base: GitRevision, head: GitRevision, before: Listing? = null): Listing {
        val changes = repo.changes(base, head)
        // Only a working tree is stamped; any other head rereads every file.
        if (!head.isWorktree) return Listing(changes.map { read(repo, base, head, it) })

        val stamps = before?.reads.orEmpty().associateBy { it.file }
        val reads = changes.map { file ->
            val stamp = file.headPath?.let(repo::stamp)
            // A file is reread only when its stamp differs. A deleted file has a null stamp, which
            // matches its earlier null stamp.
            stamps[file]?.takeIf { it.stamp == stamp } ?: read(repo, base, head, file).at(stamp)
        }
        // When every read was reused, the previous Listing object itself is returned, so an
        // unchanged working tree yields the same instance.
        if (before != null && reads.size == before.reads.size && reads.indices.all { reads[it] === before.reads[it] }) return before
        return Listing(reads)
    }

    fun read(repo: GitRepository, base: GitRevision, head: GitRevision, file: GitChange): FileRead {
        val baseText = file.basePath?.let { repo.text(base, it) }
        val headText = file.headPath?.let { repo.text(head, it) }
        // A missing path on one side is expected for adds and deletes; only a path whose text
        // could not be read makes the file unreadable.
        val unreadable = (file.basePath != null && baseText == null) || (file.headPath != null && headText == null)
        if (unreadable) {
            return FileRead(
                file, baseText, headText, emptyList(),
                FileChange(file.path, file.oldPath, file.status, 0, 0, "Binary, or too large to read"),
                null,
            )
        }
        // An absent side diffs as empty text, so an added file is all head lines.
        val edits = GitRepository.edits(baseText.orEmpty(), headText.orEmpty())
        if (edits.isEmpty()) {
            return FileRead(
                file, baseText, headText, edits,
                FileChange(
                    file.path, file.oldPath, file.status, 0, 0,
                    if (file.status == "renamed") "Renamed, content unchanged" else "No line differs",
                ),
                null,
            )
        }
        val language = Language.forFile(file.path.substringAfterLast('/')) { (headText ?: baseText).orEmpty().take(4_000) }
        return FileRead(
            file, baseText, headText, edits,
            FileChange(
                file.path, file.oldPath, file.status,
                edits.sumOf { it.headLines }, edits.sumOf { it.baseLines },
                if (language == null) "Not a language the parser reads" else null,
            ),
            language,
        )
    }

    /** Parse one file into its two sides; null when no parser reads it or parsing fails. */
    fun parse(read: FileRead): Pair<Side?, Side?>? {
        val language = read.language ?: return null
        val path = read.file.path
        // Any parser failure on either side drops both sides, which analyze reports as "Could not
        // be parsed".
        return runCatching {
            read.baseText?.let { Side(path, it, SourceParser.parse(path, language, it), language) } to
                read.headText?.let { Side(path, it, SourceParser.parse(path, language, it), language) }
        }.getOrNull()
    }

    /**
     * The function-level changes in one parsed file, and the Outside any function entry that covers the rest.
     *
     * An edit is counted on every function it covers rather than split between them.
     */
    fun fileChanges(read: FileRead, sides: Pair<Side?, Side?>): Pair<List<Change>, FileChange?> {
        val (baseSide, headSide) = sides
        val changes = functions(baseSide, headSide)
        for (change in changes) {
            // An edit spanning two functions is counted in full on each, so these sums can exceed
            // the file's totals.
            change.added = read.edits.filter { change.head?.covers(it.headStart, it.headLines) == true }.sumOf { it.headLines }
            change.removed = read.edits.filter { change.base?.covers(it.baseStart, it.baseLines) == true }.sumOf { it.baseLines }
        }
        return changes to outside(read.file, read.edits, sides, changes)
    }

    /**
     * Diff the parsed files in the range. The parsing runs on [ParseLimit.dispatcher].
     */
    suspend fun analyze(listing: Listing): RangeAnalysis {
        val functions = ArrayList<Change>()
        val untracked = ArrayList<FileChange>()
        val unchanged = ArrayList<FileChange>()
        val tests = linkedMapOf<String, String>()
        val notes = ArrayList<String>()
        var parsed = 0

        // Test files are collected by path either way. Files without edits, files no parser reads and files past the
        // parse limit are not parsed; a rename with nothing else changed is still listed.
        val queue = ArrayList<FileRead>()
        for (read in listing.reads) {
            // This runs before the edit check, so a test file with no edits is still collected,
            // but only when it has head text.
            read.headText?.let { if (TEST_PATH.containsMatchIn(read.file.path)) tests[read.file.path] = it }
            when {
                // A file with no edits that is not a rename is dropped from every list.
                read.edits.isEmpty() -> if (read.file.status == "renamed") unchanged += read.listed
                read.language == null -> untracked += read.listed
                // The count keeps rising past the limit so the note below can report the overflow.
                // For example, 450 parseable files give 400 queued and 50 listed unparsed.
                ++parsed > MAX_PARSED -> untracked += read.listed.copy(note = "Left unparsed: the range is very large")
                else -> queue += read
            }
        }
        val parsedFiles = coroutineScope {
            // awaitAll keeps queue order, so results follow the listing order.
            queue.map { read -> async(ParseLimit.dispatcher) { read to read.sides } }.awaitAll()
        }
        for ((read, sides) in parsedFiles) {
            if (sides == null) {
                untracked += read.listed.copy(note = "Could not be parsed")
                continue
            }
            val (changes, outside) = read.changed
            functions += changes
            outside?.let(untracked::add)
        }
        if (parsed > MAX_PARSED) notes += "${parsed - MAX_PARSED} files were left unparsed because the range is very large. They are listed under \"Outside any function\"."
        return RangeAnalysis(acrossFiles(functions), untracked, unchanged, notes, tests)
    }

    /** Match functions across the two sides and sort the result into changes. */
    private fun functions(base: Side?, head: Side?): List<Change> {
        val baseFns = base?.functions.orEmpty().associateBy { it.symbol.id }
        val headFns = head?.functions.orEmpty().associateBy { it.symbol.id }
        val changes = ArrayList<Change>()

        for ((id, h) in headFns) {
            val b = baseFns[id] ?: continue
            // Identical raw bodies record no change. Bodies that differ only in raw text are
            // "formatting".
            if (b.raw != h.raw) changes += Change(b, h, if (b.normalized == h.normalized) "formatting" else "modified")
        }

        val remaining = baseFns.filterKeys { it !in headFns }.values.toMutableList()
        for (h in headFns.filterKeys { it !in baseFns }.values) {
            // The match is greedy in head order, and only a function of the same kind qualifies.
            // Removing it stops one base function from being claimed twice.
            val match = remaining.filter { it.symbol.kind == h.symbol.kind }.maxByOrNull { likeness(it, h) }?.takeIf { likeness(it, h) >= RENAMED }
            if (match != null) remaining.remove(match)
            changes += Change(match, h, if (match != null) "renamed" else "added")
        }
        for (b in remaining) changes += Change(b, null, "removed")
        return changes
    }

    /**
     * A function added in one place and removed in another with the same name and kind is treated as one move rather
     * than two unrelated edits, when each is the only one of its name and kind and their bodies are alike enough.
     */
    private fun acrossFiles(functions: List<Change>): List<Change> {
        val added = functions.filter { it.status == "added" }.groupBy { it.fn.symbol.name to it.fn.symbol.kind }
        val removed = functions.filter { it.status == "removed" }.groupBy { it.fn.symbol.name to it.fn.symbol.kind }

        val moves = ArrayList<Change>()
        val folded = LinkedHashSet<Change>()
        for ((key, head) in added) {
            val base = removed[key] ?: continue
            // Both lists must hold exactly one function, since the name already agrees. This is
            // why the 0.6 bar is lower than the 0.8 for renames.
            if (head.size == 1 && base.size == 1 && likeness(base[0].base!!, head[0].head!!) >= MOVED) {
                // Added lines come from the added side and removed lines from the removed side.
                moves += Change(base[0].base, head[0].head, "moved", head[0].added, base[0].removed)
                folded += base[0]
                folded += head[0]
            }
        }
        return functions.filter { it !in folded } + moves
    }

    /** Jaccard similarity of the words in the two normalized bodies; 0 when either has fewer than [MIN_WORDS] words. */
    private fun likeness(a: Fn, b: Fn): Double {
        val wordsA = WORD.findAll(a.normalized).map { it.value }.toList()
        val wordsB = WORD.findAll(b.normalized).map { it.value }.toList()
        // MIN_WORDS counts repeated words, but the ratio uses distinct words. Example:
        // {a,b,c,d,e,f} against {a,b,c,d,e,g} shares 5 of 7, giving 0.71. That counts as a move
        // but not a rename.
        if (wordsA.size < MIN_WORDS || wordsB.size < MIN_WORDS) return 0.0
        val shared = wordsA.toSet().intersect(wordsB.toSet()).size
        return shared / wordsA.toSet().union(wordsB.toSet()).size.toDouble()
    }

    private fun outside(file: GitChange, edits: List<LineEdit>, sides: Pair<Side?, Side?>, changes: List<Change>): FileChange? {
        val (baseSide, headSide) = sides
        val remaining = edits.filter { edit ->
            changes.none {
                it.head?.covers(edit.headStart, edit.headLines) == true || it.base?.covers(edit.baseStart, edit.baseLines) == true
            } && !(outsideBlank(headSide, edit.headStart, edit.headLines) && outsideBlank(baseSide, edit.baseStart, edit.baseLines))
        }
        if (remaining.isEmpty()) return null

        // The innermost enclosing type wins, taken as the latest start line, and the head side is
        // preferred.
        val types = remaining
            .mapNotNull { edit ->
                headSide?.types?.filter { edit.headStart in it.startLine..it.endLine }?.maxByOrNull { it.startLine }
                    ?: baseSide?.types?.filter { edit.baseStart in it.startLine..it.endLine }?.maxByOrNull { it.startLine }
            }
            .map { "${it.kind} ${it.name}" }
            .distinct()
        val note = when {
            types.isEmpty() -> "Top of the file: imports and declarations"
            else -> "In ${types.take(3).joinToString()}${if (types.size > 3) " and ${types.size - 3} more" else ""}, outside its functions"
        }
        return FileChange(file.path, file.oldPath, file.status, remaining.sumOf { it.headLines }, remaining.sumOf { it.baseLines }, note)
    }

    // True when every line of the range is missing or blank on this side.
    private fun outsideBlank(side: Side?, start: Int, count: Int) = (start until start + count).all { side?.lines?.getOrNull(it - 1)?.isBlank() ?: true }
}
