package com.altatix.changes

import com.altatix.client.response.CodeLocation
import com.altatix.client.response.ReviewDiffResponse
import com.altatix.git.GitRepository

/**
 * Renders a review as plain text.
 */
object ReviewText {

    /** Past this many lines a function is diffed rather than printed whole. */
    private const val MAX_LINES = 120

    /** Lines of context kept around each edit of a long function. */
    private const val CONTEXT = 3

    /** The most lines a single read prints. */
    private const val MAX_SHOWN = 2000

    /**
     * Functions a case prints in full. The rest are listed by name, and
     * "read_code" reads any one of them at the head.
     */
    private const val MAX_DESCRIBED = 4

    /** File paths listed flat before the rest are summarised. */
    private const val MAX_FILES_LISTED = 120

    /** Review cases listed per page of the overview, heaviest first. */
    const val CASES_PER_PAGE = 40

    /** The first section of a review: what was analysed and the cases in it. */
    fun overview(
        range: String,
        listing: Listing,
        note: String?,
        cases: List<Case>?,
        page: Int = 1,
    ): CaseText {
        val files = listing.files
        return CaseText(
            title = "Review of $range",
            text = buildString {
                appendLine("Review of $range: ${files.size} files, +${listing.added} −${listing.removed} lines.")
                note?.let { appendLine(it) }
                appendLine()

                appendLine("Changed files (${files.size}):")
                for (f in files.take(MAX_FILES_LISTED)) {
                    // A renamed file shows its old path before the new one.
                    val name = f.oldPath?.let { "$it → " }.orEmpty() + f.path
                    appendLine(
                        "- ${f.status} $name (+${f.added} −${f.removed})" +
                            f.note?.let { ": $it" }.orEmpty(),
                    )
                }
                if (files.size > MAX_FILES_LISTED) {
                    appendLine("… and ${files.size - MAX_FILES_LISTED} more.")
                }
                appendLine()

                if (cases == null) {
                    appendLine(
                        "The review cases are still being analysed. read_change with no case_id lists them " +
                            "once they are ready.",
                    )
                } else {
                    appendLine(
                        "Review cases (${cases.size}), heaviest first. Each is one behavior change found by " +
                            "comparing the syntax trees:",
                    )
                    // One page of the list; the next page is read with page=.
                    val pages = (cases.size + CASES_PER_PAGE - 1) / CASES_PER_PAGE
                    // With no cases, pages is 0, so the upper bound is held at 1; coerceIn would
                    // throw if it fell below the lower bound. With 85 cases there are 3 pages, and
                    // page=9 shows page 3: from=80, five cases.
                    val shown = page.coerceIn(1, maxOf(pages, 1))
                    val from = (shown - 1) * CASES_PER_PAGE
                    val listed = cases.drop(from).take(CASES_PER_PAGE)
                    if (from > 0) {
                        appendLine(
                            "… $from heavier cases are on the pages before this one (page $shown of $pages).",
                        )
                    }
                    for (c in listed) {
                        appendLine("- case_id=${c.id} · ${c.title} · ${c.reasons.joinToString("; ") { it.label }}")
                    }
                    // Counts what follows this page: 85 cases on page 1 leave 45.
                    val after = cases.size - from - listed.size
                    if (after > 0) {
                        appendLine(
                            "… and $after lighter cases not listed here (page $shown of $pages). " +
                                "read_change with page=${shown + 1} lists the next ones.",
                        )
                    }
                }

                appendLine()
                appendLine(
                    "To summarize, group the change by purpose, not by file, and read the heaviest cases " +
                        "with read_change before describing what they do.",
                )
            }.trimEnd(),
            locations = emptyList(),
        )
    }

    /**
     * A selection of one file, as text: the selected lines, the edits that
     * touch them, and the text of each case whose functions they touch.
     * Null when the chosen side of the file does not exist.
     */
    fun lines(
        file: String,
        onHead: Boolean,
        label: String,
        baseLabel: String,
        diff: ReviewDiffResponse,
        startLine: Int,
        endLine: Int,
        cases: List<Case>?,
        caseText: (Case) -> String,
    ): CaseText? {
        val text = (if (onHead) diff.head else diff.base) ?: return null
        val source = text.lines()
        // lines() never returns an empty list, so this range is valid even for empty text.
        val start = startLine.coerceIn(1, source.size)
        val asked = endLine.coerceIn(start, source.size)
        // Caps a single read at MAX_SHOWN lines: start 10 and asked 3000 give end 2009.
        val end = minOf(asked, start + MAX_SHOWN - 1)

        val hunks = diff.edits.filter {
            if (onHead) {
                // A pure deletion has no head lines but still counts as touching its anchor line.
                // The overlap test is inclusive at both ends.
                it.headStart <= end && it.headStart + maxOf(it.headLines, 1) - 1 >= start
            } else {
                it.baseStart <= end && it.baseStart + maxOf(it.baseLines, 1) - 1 >= start
            }
        }

        val baseLines = diff.base?.lines().orEmpty()
        val headLines = diff.head?.lines().orEmpty()

        val touches = diff.functions
            .filter {
                val s = if (onHead) it.headStart else it.baseStart
                val e = if (onHead) it.headEnd else it.baseEnd
                // Functions with no span on the chosen side are skipped.
                s != null && e != null && s <= end && e >= start
            }
            .mapNotNull { fn -> cases?.find { it.id == fn.caseId } }
            .distinct()

        return CaseText(
            title = "$file:$start-$end",
            text = buildString {
                appendLine("The user selected $file lines $start-$end at the ${if (onHead) "head" else "base"} ($label):")
                for (n in start..end) appendLine("${n.toString().padStart(5)} | ${source[n - 1]}")
                if (asked > end) {
                    appendLine(
                        "      … lines ${end + 1}-$asked of the selection are not shown " +
                            "(over $MAX_SHOWN lines); ask for them as a selection of their own.",
                    )
                }

                if (hunks.isNotEmpty()) {
                    appendLine()
                    appendLine("What changed there (base $baseLabel → head), as a unified diff:")
                    for (e in hunks) {
                        appendLine("@@ -${e.baseStart},${e.baseLines} +${e.headStart},${e.headLines} @@")
                        appendSide(this, "-", "base", e.baseStart, e.baseLines, baseLines)
                        appendSide(this, "+", "head", e.headStart, e.headLines, headLines)
                    }
                } else {
                    appendLine("These lines are unchanged between the two revisions.")
                }

                for (c in touches) {
                    appendLine()
                    append(caseText(c))
                }
            }.trimEnd(),
            locations = if (onHead) listOf(CodeLocation(file, start, end)) else emptyList(),
        )
    }

    /**
     * One side of a hunk in print, the whole side when it fits, its head
     * and its tail when it does not.
     */
    private fun appendSide(
        out: StringBuilder,
        mark: String,
        side: String,
        start: Int,
        count: Int,
        lines: List<String>,
    ) {
        // A side over MAX_SHOWN keeps its first and last 1000 lines. With start 1 and count 5000
        // it prints 1..1000 and 4001..5000, and the marker reports lines 1001-4000 (3000 lines).
        val shown = if (count <= MAX_SHOWN) listOf(start until start + count)
        else listOf(start until start + MAX_SHOWN / 2, start + count - MAX_SHOWN / 2 until start + count)
        shown.forEachIndexed { i, range ->
            if (i > 0) {
                out.appendLine(
                    "$mark      … $side lines ${shown[0].last + 1}-${range.first - 1} not shown " +
                        "(${range.first - 1 - shown[0].last} lines)",
                )
            }
            // Positions past the end of the text print as the bare mark. A side with zero lines
            // prints nothing.
            for (n in range) out.appendLine("$mark${lines.getOrNull(n - 1).orEmpty()}")
        }
    }

    /** One case's text, with up to [MAX_DESCRIBED] functions in full. */
    fun case(range: String, baseLabel: String, headLabel: String, case: Case): CaseText {
        val locations = mutableListOf<CodeLocation>()
        val text = buildString {
            appendLine("Review case ${case.id}: ${case.title}")
            appendLine("Range: $range. Read from the syntax trees of both revisions; nothing was executed.")
            appendLine("Why it is in the queue: ${case.reasons.joinToString("; ") { it.label + if (it.detail.isBlank()) "" else " (${it.detail})" }}")

            for (change in case.changes.take(MAX_DESCRIBED)) {
                appendLine()
                appendLine("## ${change.fn.symbol.qualified} (${change.status}) · ${change.fn.side.path}")

                // A quiet change lists no findings.
                if (!change.quiet) for (finding in change.findings) appendLine("- ${finding.text}")

                change.base?.let {
                    appendLine("Base, ${it.side.path}:${it.symbol.startLine}-${it.symbol.endLine} at $baseLabel:")
                    // Base is numbered against head. When there is no head it prints whole.
                    appendLine(numbered(it, change.head).text)
                }
                change.head?.let {
                    appendLine("Head, ${it.side.path}:${it.symbol.startLine}-${it.symbol.endLine} at $headLabel:")
                    val n = numbered(it, change.base)
                    appendLine(n.text)
                    // Each printed run of the head becomes a location. Elided lines are not
                    // included.
                    n.lines.forEach { run ->
                        locations += CodeLocation(it.side.path, run.first, run.last, it.symbol.qualified)
                    }
                }
            }

            if (case.changes.size > MAX_DESCRIBED) {
                appendLine()
                appendLine(
                    "… and ${case.changes.size - MAX_DESCRIBED} more functions in this case, not shown here:",
                )
                for (c in case.changes.drop(MAX_DESCRIBED)) {
                    // Points at the head, falling back to the base. With neither side no position
                    // is printed.
                    val at = (c.head ?: c.base)?.let { " · ${it.side.path}:${it.symbol.startLine}-${it.symbol.endLine}" }.orEmpty()
                    appendLine("- ${c.fn.symbol.qualified} (${c.status})$at")
                }
                appendLine("read_code with a file and those lines reads one at the head.")
            }

            for (f in case.files) appendLine("- ${f.path} (${f.status}, +${f.added} −${f.removed})${f.note?.let { ": $it" }.orEmpty()}")
        }.trimEnd()

        return CaseText(case.title, text, locations)
    }

    /**
     * Numbered lines of a function, summarised to its edits with context
     * when the function is too long to read whole and both sides exist,
     * and the line ranges that remain in print.
     */
    private class Numbered(val text: String, val lines: List<IntRange>)

    private fun numbered(fn: Fn, other: Fn?): Numbered {
        val lines = fn.raw.lines()
        val first = fn.symbol.startLine

        /**
         * Short functions, and functions with no other side to compare, are printed whole as one
         * range.
         */
        if (lines.size <= MAX_LINES || other == null) {
            return Numbered(
                lines.indices.joinToString("\n") { numberedLine(first, lines, it) },
                listOf(first..(first + lines.lastIndex)),
            )
        }

        // The function is long and both sides exist: show the hunks with a
        // little context instead of a wall of text. The first line is always kept.
        val shown = sortedSetOf(0)
        /**
         * fn is passed second, so its positions are read from the head fields even when fn is the
         * base side. headStart is 1-based, and a is the 0-based index into lines.
         */
        for (e in GitRepository.edits(other.raw, fn.raw)) {
            val a = e.headStart - 1
            // An edit with no lines on this side keeps just its anchor line plus context.
            val b = if (e.headLines == 0) a else a + e.headLines - 1
            // Context is clipped to the function's own lines.
            for (i in (a - CONTEXT)..(b + CONTEXT)) if (i in lines.indices) shown += i
        }

        val ranges = mutableListOf<IntRange>()
        val text = buildString {
            var prev = -1
            for (i in shown) {
                // A skipped run prints a marker. With 0..3 and 10 printed, lines first+4 through
                // first+9 are reported as 6 unchanged lines.
                if (i > prev + 1) {
                    appendLine("      … lines ${first + prev + 1}-${first + i - 1} unchanged (${i - prev - 1} lines)")
                }
                appendLine(numberedLine(first, lines, i))
                // An index right after the previous one extends the last range. Otherwise a new
                // range starts. The first index always starts one, since ranges is still empty.
                if (i == prev + 1 && ranges.isNotEmpty()) {
                    ranges[ranges.lastIndex] = ranges.last().first..(first + i)
                } else {
                    ranges += (first + i)..(first + i)
                }
                prev = i
            }
            // Marks the unchanged lines after the last printed one.
            if (prev < lines.lastIndex) {
                appendLine("      … lines ${first + prev + 1}-${first + lines.lastIndex} unchanged (${lines.lastIndex - prev} lines)")
            }
        }.trimEnd()

        return Numbered(text, ranges)
    }

    /**
     * Numbers are file lines, counted from the function's start line.
     */
    private fun numberedLine(first: Int, lines: List<String>, i: Int) =
        "${(first + i).toString().padStart(5)} | ${lines[i]}"
}
