package com.altatix.changes

import com.altatix.client.response.ExitPath
import com.altatix.sourceparser.ParsedCall
import com.altatix.sourceparser.ParsedSymbol

/**
 * One method's code: its lines and its control-flow blocks, with the nesting worked out.
 */
class Lane(symbol: ParsedSymbol, val lines: List<String>, calls: List<ParsedCall>) {
  val steps: List<Step>
  val body: List<Step> get() = steps.filter { it.block.kind != "entry" }
  private val endLine = symbol.endLine

  /** Whether the method can run off its end: no top-level body step is a `return` or `throw`. */
  val fallsOffEnd: Boolean get() = body.none { it.parent == null && (it.block.kind == "return" || it.block.kind == "throw") }

  init {
    steps = symbol.blocks.sortedBy { it.line }.mapIndexed { n, block -> Step(n, block) }

    // parents: the closest enclosing block, found by walking the start-sorted list with a stack of open blocks
    val open = ArrayDeque<Step>()
    for (step in body) {
      // A block still open but ending before this one starts cannot enclose it; a block ending on
      // the same line still counts as enclosing.
      while (open.isNotEmpty() && open.last().endLine < step.endLine) {
        open.removeLast()
      }
      open.lastOrNull()?.let {
        step.parent = it
        step.depth = it.depth + 1
        it.children.add(step)
      }
      // only a block that begins a scope can be a parent — a single-line block is closed before the next starts
      if (step.endLine > step.line) {
        open.add(step)
      }
    }

    for (step in steps) {
      // a block's key is its kind and its own words up to its first child; the entry block is keyed by kind alone
      step.key = if (step.block.kind == "entry") {
        "entry"
      } else {
        // Key text stops before the first child's line; with no child it runs to the block's end,
        // at most MAX_KEY_LINES past its start. Example: a block at line 10 with a child at 14 is
        // keyed by lines 10 to 13.
        val last = step.children.firstOrNull()?.let { it.line - 1 } ?: minOf(step.endLine, step.line + MAX_KEY_LINES)
        step.block.kind + "|" + lines.subList((step.line - 1).coerceIn(0, lines.size), last.coerceIn(step.line, lines.size))
          .joinToString(" ") { it.trim() }.trim()
      }
    }

    // each call goes to the innermost step that spans it
    val byStep = calls.filter { it.callerId == symbol.id }.groupBy { call ->
      body.filter { call.line in it.line..it.endLine }.maxByOrNull { it.line }
    }
    // Calls outside every body step are grouped under null and so never reach any step.
    for (step in body) {
      step.calls = (byStep[step] ?: emptyList()).sortedBy { it.line }.map { callName(it) }.distinct()
    }
  }

  /** Which body steps run before [exit], or before the method's end when there is no exit: surely, or only maybe. */
  fun pathTo(exit: Step?): ExitPath {
    val around = exit?.ancestors().orEmpty()
    val reached = mutableListOf<Int>()
    val maybe = mutableListOf<Int>()
    for (step in body) {
      // Blocks starting at or after the exit line cannot run before it.
      if (exit != null && step.line >= exit.line) continue
      if (step in around) {
        reached.add(step.id)
        continue
      }
      // a block is off the path when it sits in a sibling subtree of one of the exit's ancestors
      val top = generateSequence(step) { it.parent }.takeWhile { it !in around }.last()
      val shared = top.parent
      if (shared != null && exit != null) {
        val towardsExit = generateSequence(exit) { it.parent }.first { it.parent === shared }
        if (otherArm(shared, top, towardsExit)) continue
      }
      // A block directly on the path surely runs; one nested inside a non-enclosing block only
      // maybe runs.
      if (top === step) {
        reached.add(step.id)
      } else {
        maybe.add(step.id)
      }
    }
    return ExitPath(exit?.line ?: endLine, reached, maybe)
  }

  /** Are two sibling blocks alternatives of the same construct, so a path goes through one or the other but never both? */
  private fun otherArm(parent: Step, earlier: Step, later: Step): Boolean {
    if (parent.block.kind != "branch") return false
    // the children of a match construct are always alternatives
    if (parent.block.title.startsWith("Match")) return true
    // otherwise look for an arm keyword on a line between the two that no sibling in between covers
    val between = parent.children.filter { it.line > earlier.line && it.line < later.line }
    // Scanning runs through the later block's own first line, so a line like `} else {` that opens
    // it counts.
    return (earlier.endLine + 1..later.line).any { n ->
      between.none { n in it.line..it.endLine } && ARM.containsMatchIn(lines.getOrNull(n - 1) ?: return@any false)
    }
  }

  private fun callName(call: ParsedCall): String {
    // Dropping `this` and `self` gives `this.foo()` and `foo()` the same name.
    val owner = call.receiver?.takeIf { it != "this" && it != "self" }?.let { "$it." } ?: ""
    return owner + call.name + "()"
  }

  private companion object {
    const val MAX_KEY_LINES = 40

    /** `} else if`, `} catch`, lines that open the next arm of a construct they share with this one. */
    val ARM = Regex("^\\s*\\}?\\s*(else|elif|elsif|catch|except|rescue|finally|ensure|case|default|when)\\b")
  }
}
