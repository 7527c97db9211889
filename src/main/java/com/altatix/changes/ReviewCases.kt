/*
 * Turns a range's changed functions into review cases and orders them by weight. `of` first splits
 * quiet changes from loud ones. It joins the loud ones into call-linked groups with a union-find
 * in `groups`, and each group becomes one behavior case. At most one quiet case and one outside
 * case are then added. Every case goes through `case`, which hashes its kind, change keys and file
 * paths into an id, and hashes those plus the content into a fingerprint. So an edit to a
 * function's body keeps the case id but changes its fingerprint.
 */
package com.altatix.changes

import com.altatix.client.response.FileChange
import com.altatix.client.response.ReviewReason
import java.security.MessageDigest

/**
 * Groups a range's changes into review cases: changed functions linked by calls share a case,
 * quiet changes and edits outside any function get one case each.
 */
object ReviewCases {
    /** How much a finding code, or the status of an added or removed function, weighs. */
    val WEIGHT: Map<String, Int> = mapOf(
        "failure" to 8,
        "contract" to 6,
        "exit" to 5,
        "guard" to 5,
        "condition" to 4,
        "order" to 3,
        "calls" to 3,
        "added" to 3,
        "removed" to 3,
        "moved" to 1,
        "renamed" to 1,
        "text" to 1,
    )

    /** 0 for a quiet change; else the weight of its findings, and of its status when added or removed. */
    fun weight(change: Change): Int {
        if (change.quiet) return 0
        // Only an added or removed status adds its own weight. For example, an added function with
        // one "guard" finding weighs 5 + 3 = 8, while a modified one with the same finding weighs
        // 5.
        val status = if (change.status == "added" || change.status == "removed") WEIGHT[change.status] ?: 0 else 0
        // A finding code missing from WEIGHT counts 0.
        return change.findings.sumOf { WEIGHT[it.code] ?: 0 } + status
    }

    /**
     * The cases of [analysis], heaviest first. [callers] gives the ids of the functions that call a
     * change's head symbol, or null when the workspace graph does not hold it.
     */
    fun of(analysis: RangeAnalysis, callers: (Change) -> List<String>?): List<Case> {
        // Quiet changes never reach `groups`, so they cannot link loud changes together through
        // calls.
        val (quiet, loud) = analysis.changes.partition { it.quiet }
        val cases = groups(loud, callers).map { behavior(it, analysis.tests) }.toMutableList()
        if (quiet.isNotEmpty() || analysis.quietFiles.isNotEmpty()) {
            // The quiet case gets weight 0 whatever it holds, and its detail counts both quiet
            // functions and quiet files.
            cases += case(
                "quiet", "Formatting, renames and moves",
                listOf(ReviewReason("quiet", "No behavior change", "${quiet.size} functions, ${analysis.quietFiles.size} files")),
                quiet.sortedWith(ChangeKeyComparator()), analysis.quietFiles, 0,
            )
        }
        if (analysis.other.isNotEmpty()) {
            // This case holds files but no changes, and it weighs one per file: three such files
            // weigh 3.
            cases += case(
                "outside", "Outside any function",
                listOf(ReviewReason("outside", "Edits the parser does not place in a function", "${analysis.other.size} files")),
                emptyList(), analysis.other, analysis.other.size,
            )
        }
        return cases.sortedWith(CaseTitleThenComparator(CaseWeightDescendingComparator()))
    }

    /** The changes linked, directly or through others, by one calling another's head symbol. */
    private fun groups(changes: List<Change>, callers: (Change) -> List<String>?): Collection<List<Change>> {
        // Each change starts as the root of its own set.
        val root = IntArray(changes.size) { it }
        // Path compression: on the way back, each visited entry is pointed straight at the final
        // root, so later lookups stay short.
        fun find(n: Int): Int = if (root[n] == n) n else find(root[n]).also { root[n] = it }
        // Maps a head symbol id to the indexes of the changes that have it. A change with no head
        // side, such as a removed function, cannot be reached as a callee.
        val byId = changes.withIndex().filter { it.value.head != null }.groupBy({ it.value.head!!.symbol.id }, { it.index })
        // Each caller id is looked up among the changes, and the caller's set is joined to this
        // change's set; a null from `callers` counts as no callers. If B's head calls A, and C's
        // calls B, then A, B and C end in one group.
        changes.forEachIndexed { n, change ->
            callers(change).orEmpty().flatMap { byId[it].orEmpty() }.forEach { root[find(it)] = find(n) }
        }
        // Indexes are grouped by their final root and mapped back to changes, so every group is
        // non-empty.
        return changes.indices.groupBy(::find, changes::get).values
    }

    private fun behavior(changes: List<Change>, tests: Map<String, String>): Case {
        // The group is never empty, so `first()` below always has an element.
        val sorted = changes.sortedWith(ChangeKeyThenComparator(ChangeWeightDescendingComparator()))
        val heaviest = sorted.first()
        val reasons = reasons(sorted)
        // The escaped name between word boundaries makes "get" match "get(x)" but not "getAll".
        val names = changes.map { Regex("\\b${Regex.escape(it.fn.symbol.name)}\\b") }
        // Keeps the keys of the test entries whose text mentions any function of the group.
        val mentioning = tests.filter { (_, text) -> names.any { it.containsMatchIn(text) } }.keys
        val withTests = if (mentioning.isEmpty()) reasons
        else reasons + ReviewReason("tests", "A changed test mentions it", mentioning.joinToString(", "))
        // The title joins the heaviest change's qualified name with the label of its own top
        // reason.
        return case(
            "behavior", "${heaviest.fn.symbol.qualified}: ${reasons(listOf(heaviest)).first().label}",
            withTests, sorted, emptyList(), sorted.sumOf(::weight),
        )
    }

    /** One reason a finding code, heaviest first, then one for each added or removed function. */
    private fun reasons(changes: List<Change>): List<ReviewReason> {
        // Findings from all changes are pooled by code. Three "guard" findings give one reason
        // titled from the first of them, with the detail "and 2 more like it".
        val byCode = changes.flatMap { it.findings }.groupBy { it.code }.entries
            .sortedWith(WeightEntryDescendingComparator())
            .map { (code, found) ->
                ReviewReason(code, found.first().title, if (found.size > 1) "and ${found.size - 1} more like it" else "")
            }
        // Added and removed functions each get their own reason, listed after the finding reasons.
        val status = changes.filter { it.status == "added" || it.status == "removed" }.map {
            ReviewReason(it.status, if (it.status == "added") "New function" else "Removed function", it.fn.symbol.qualified)
        }
        return byCode + status
    }

    /** A case whose id follows its functions and files, and whose fingerprint follows their content too. */
    private fun case(
        kind: String,
        title: String,
        reasons: List<ReviewReason>,
        changes: List<Change>,
        files: List<FileChange>,
        weight: Int,
    ): Case {
        // Keys and paths are sorted, so the id does not depend on the order the changes arrive in.
        val names = listOf(kind) + changes.map { it.key }.sorted() + files.map { it.path }.sorted()
        // NUL separates a change's base and head text so the two cannot run together, and a
        // missing side renders as "null".
        val content = changes.sortedBy { it.key }.map { "${it.base?.normalized}\u0000${it.head?.normalized}" } +
            files.sortedBy { it.path }.map { "${it.added} ${it.removed} ${it.note}" }
        // The id is the first 8 hex digits of the SHA-1 of the names alone.
        val id = sha1(names).take(8)
        return Case(id, kind, title, reasons, changes, files, weight, sha1(names + content))
    }

    private fun sha1(parts: List<String>): String =
        MessageDigest.getInstance("SHA-1").digest(parts.joinToString("\u0001").toByteArray())
            .joinToString("") { "%02x".format(it) }
}
