package com.altatix.changes

import com.altatix.client.response.ReviewFinding

/** One function-level change, matched across base and head. */
class Change(
  val base: Fn?,
  val head: Fn?,
  var status: String,
  var added: Int = 0,
  var removed: Int = 0,
) {
  /** Behavior delta over the semantic lane. */
  val delta: Delta by lazy { BehaviorDelta.of(base?.lane(), head?.lane()) }

  /** Named findings: renames, moves, signature churn, behavior. */
  val findings: List<ReviewFinding> by lazy {
    // Structural findings (signature, rename, move) come first, ahead of the behavior findings
    // from the delta.
    val out = mutableListOf<ReviewFinding>()
    val b = base
    val h = head
    if (b != null && h != null) {
      if (b.signature != h.signature) {
        out.add(ReviewFinding("contract", "Signature changed",
          "`${b.signature}` became `${h.signature}`.",
          b.symbol.startLine, h.symbol.startLine))
      }
      if (b.symbol.name != h.symbol.name) {
        out.add(ReviewFinding("renamed", "Renamed from ${b.symbol.name}",
          "`${b.symbol.name}` is now `${h.symbol.name}`.", b.symbol.startLine, h.symbol.startLine))
      }
      if (b.side.path != h.side.path) {
        out.add(ReviewFinding("moved", "Moved from ${b.side.path.substringAfterLast('/')}",
          "It was in ${b.side.path}.", b.symbol.startLine, h.symbol.startLine))
      }
    }
    out.addAll(delta.findings)
    // This runs after the delta findings are added, so any structural or behavior finding
    // suppresses this fallback. An added or removed function never gets it.
    if (b != null && h != null && out.isEmpty()) {
      out.add(ReviewFinding("text", "Text changed, statements did not",
        "No statement the parser tracks differs: a comment, or a detail inside a line. Read the diff.",
        b.symbol.startLine, h.symbol.startLine))
    }
    out
  }

  /** The head side if present, else the base side. */
  val fn: Fn get() = head ?: base!!

  /** Identity of the function: its path, qualified name and kind. */
  val key: String get() = "${fn.side.path}#${fn.symbol.qualified}#${fn.symbol.kind}"

  /**
   * A formatting-only change, or a rename or move with no behavior change and the same
   * signature apart from the name.
   */
  val quiet: Boolean get() {
    // Formatting counts as quiet even when one side is missing.
    if (status == "formatting") return true
    val b = base ?: return false
    val h = head ?: return false
    if (status !in setOf("renamed", "moved")) return false
    // The name is stripped from each signature, as a whole word, so a pure rename still matches:
    // `fun a(x: Int)` and `fun b(x: Int)` both become `fun (x: Int)`.
    return !delta.changed && b.signature.replace(word(b.symbol.name), "") == h.signature.replace(word(h.symbol.name), "")
  }

  /** [name] as a whole word, so a parameter or type name that only contains it is left alone. */
  private fun word(name: String) = Regex("(?<![\\w\$])${Regex.escape(name)}(?![\\w\$])")
}
