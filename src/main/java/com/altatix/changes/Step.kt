package com.altatix.changes

import com.altatix.client.response.StepSide
import com.altatix.sourceparser.ParsedBlock

// One block of a flow: its place among the enclosing blocks, what it calls, and its counterpart on the other side.
class Step(
    val index: Int,
    val block: ParsedBlock,
) {
    var parent: Step? = null
    val children = mutableListOf<Step>()

    var depth: Int = 0
    var key: String = ""
    var calls: List<String> = emptyList()
    var pair: Step? = null
    var status: String = ""
    var id: Int = -1

    val line get() = block.line

    val endLine get() = block.endLine

    // an exit statement (`throw`, `raise`, `return`) written on a branch that has no child steps, cut to 48 chars
    val inlineExit: String? by lazy {
        // Children must be linked before the first read, because the lazy value is cached and
        // later additions do not reset it.
        if (block.kind != "branch" || children.isNotEmpty()) {
            null
        } else {
            INLINE_EXIT
                .find(block.text)
                ?.value
                ?.trim()
                ?.trimEnd('{', ';', ' ')
                ?.take(48)
        }
    }

    val exitLabel: String get() = inlineExit?.let { "${block.title} → $it" } ?: block.title

    val isExit get() = block.kind == "throw" || block.kind == "return" || inlineExit != null

    fun ancestors(): Set<Step> = generateSequence(parent) { it.parent }.toSet()

    fun side() = StepSide(line, endLine, block.title, block.text.take(160), depth, calls)

    private companion object {
        // \b stops words such as "returned" from matching. Since "." excludes newlines, the match
        // runs only to the end of that line.
        val INLINE_EXIT = Regex("""\b(throw|raise|return)\b.*""")
    }
}
