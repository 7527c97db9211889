package com.altatix.changes

import com.altatix.client.response.DeltaExit
import com.altatix.client.response.DeltaRow
import com.altatix.client.response.DeltaStep
import com.altatix.client.response.ExitPath
import com.altatix.client.response.ReviewFinding

/**
 * Compares the steps of one function between base and head: aligns them,
 * lays out the merged rows, pairs the exits and writes the review findings.
 */
object BehaviorDelta {

  /** Step id used for the exit at the end of the function. */
  const val END = -1

  fun of(base: Lane?, head: Lane?): Delta {
    val oldSteps = base?.steps ?: emptyList()
    val newSteps = head?.steps ?: emptyList()
    // align sets pair, status and id on every step in place, so it must run before rows and before
    // steps are keyed by id.
    align(oldSteps, newSteps)

    val rows = rows(oldSteps, newSteps)
    // Base steps come first, so distinctBy keeps the base step for a paired id and reaches its
    // head partner through pair. Head-only steps have no pair, so their old side stays null.
    val steps = (oldSteps.map { it.id to it } + newSteps.map { it.id to it })
      .distinctBy { it.first }
      .sortedBy { it.first }
      .map { (id, step) ->
        val old = if (oldSteps.contains(step)) step else step.pair
        val new = if (newSteps.contains(step)) step else step.pair
        DeltaStep(id, step.status, step.block.kind, old?.side(), new?.side())
      }

    // Exits are only compared when both lanes exist, so a missing lane yields no exit findings.
    val exits = if (base != null && head != null) exits(base, head) else emptyList()
    return Delta(steps, rows, exits, findings(base, head, exits))
  }

  // --- Alignment ---

  /** Minimum word overlap for the fuzzy pass to pair two leftover steps. */
  private const val SIMILAR = 0.4

  private const val MAX_FINDINGS = 14

  private fun align(oldSteps: List<Step>, newSteps: List<Step>) {
    // Exact anchors: the longest common subsequence of keys.
    val lcs = Array(oldSteps.size + 1) { IntArray(newSteps.size + 1) }
    // lcs[i][j] is the LCS length of oldSteps from i and newSteps from j. The extra zero row and
    // column stand for the empty suffix.
    for (i in oldSteps.indices.reversed()) {
      for (j in newSteps.indices.reversed()) {
        lcs[i][j] = if (oldSteps[i].key == newSteps[j].key) lcs[i + 1][j + 1] + 1
        else maxOf(lcs[i + 1][j], lcs[i][j + 1])
      }
    }
    var i = 0
    var j = 0
    while (i < oldSteps.size && j < newSteps.size) {
      when {
        oldSteps[i].key == newSteps[j].key -> {
          alignPair(oldSteps[i++], newSteps[j++], "same")
        }

        // On a tie the base step is skipped first.
        lcs[i + 1][j] >= lcs[i][j + 1] -> i++
        else -> j++
      }
    }

    // Leftovers with an identical key elsewhere on the other side: the step moved.
    val leftoverNew = newSteps.filter { it.pair == null }.groupBy { it.key }.mapValues { ArrayDeque(it.value) }
    // The per-key deque pairs duplicates of a key in order, and each head step is used at most
    // once.
    oldSteps.filter { it.pair == null }.forEach { old ->
      val hit = leftoverNew[old.key]?.removeFirstOrNull() ?: return@forEach
      alignPair(old, hit, "moved")
    }

    // Fuzzy pass, only between the same two anchors and only for the same kind of block.
    val oldGap = alignGap(oldSteps)
    val newGap = alignGap(newSteps)
    // from keeps fuzzy pairs in order, so a later base step only pairs with a head step after the
    // previous hit. drop(from) relies on index being the step's position in newSteps.
    var from = 0
    oldSteps.filter { it.pair == null }.forEach { old ->
      val hit = newSteps.drop(from).firstOrNull { new ->
        new.pair == null &&
          newGap[new] == oldGap[old] &&
          new.block.kind == old.block.kind &&
          similarity(old.key, new.key) >= SIMILAR
      } ?: return@forEach
      alignPair(old, hit, "changed")
      from = hit.index + 1
    }

    oldSteps.filter { it.pair == null }.forEach { it.status = "removed" }
    newSteps.filter { it.pair == null }.forEach { it.status = "added" }

    // A kept step that gained, lost or changed its enclosing block.
    oldSteps.filter { it.status == "same" }.forEach { old ->
      val new = old.pair!!
      // A step that is top-level on both sides keeps "same".
      if (old.parent == null && new.parent == null) return@forEach
      // The step is rewrapped when the base parent's partner is not the head parent, including
      // when the base parent is unpaired.
      if (old.parent?.pair == null || old.parent?.pair !== new.parent) alignPair(old, new, "rewrapped")
    }

    // Head steps are numbered first; paired base steps share their partner's id.
    var id = 0
    // Head ids are 0..n-1 and base-only ids continue after them. With 3 head steps, two unpaired
    // base steps get 3 and 4.
    newSteps.forEach { it.id = id++ }
    oldSteps.forEach { it.id = it.pair?.id ?: id++ }
  }

  private val WORD = Regex("[A-Za-z_][A-Za-z0-9_]*|\\d+")

  /** Word-overlap (Jaccard) between two step keys. */
  private fun similarity(a: String, b: String): Double {
    val x = WORD.findAll(a).map { it.value }.toSet()
    val y = WORD.findAll(b).map { it.value }.toSet()
    // Two keys with no words count as identical, which avoids dividing 0 by 0.
    if (x.isEmpty() && y.isEmpty()) return 1.0
    // For example, {x, foo, a} against {y, foo, a} shares 2 of 4 words, giving 0.5, which passes
    // SIMILAR.
    return x.intersect(y).size.toDouble() / x.union(y).size
  }

  /** The merged view: shared steps as one row, the rest as cells under a spacer. */
  private fun rows(oldSteps: List<Step>, newSteps: List<Step>): List<DeltaRow> {
    val out = ArrayList<DeltaRow>()
    var o = 0
    var n = 0
    // Moved steps are not anchors, because their pairs cross and would break the in-order walk.
    // They appear as separate cells instead.
    val anchors = oldSteps.filter { it.status == "same" || it.status == "rewrapped" || it.status == "changed" }
    // The trailing null flushes the steps after the last anchor.
    for (anchor in anchors + listOf<Step?>(null)) {
      val oldEnd = anchor?.index ?: oldSteps.size
      val newEnd = anchor?.pair?.index ?: newSteps.size
      while (o < oldEnd) out.add(DeltaRow(oldSteps[o++].id))
      while (n < newEnd) out.add(DeltaRow(new = newSteps[n++].id))
      if (anchor != null) {
        out.add(DeltaRow(anchor.id, anchor.id))
        // This skips the anchor itself on both sides.
        o++
        n++
      }
    }
    return out
  }

  // --- Paths ---

  /**
   * Every exit of either lane, paired where the steps are paired, plus the end
   * of the function when either lane can fall off it.
   */
  private fun exits(base: Lane, head: Lane): List<DeltaExit> {
    val out = ArrayList<DeltaExit>()
    val headExits = head.body.filter { it.isExit }
    headExits.forEach { h ->
      val b = h.pair?.takeIf { it.isExit }
      addExit(base, head, out, b, h, h.exitLabel, h.id, h.pair?.isExit ?: false, true)
    }
    // This covers base exits with no partner or whose partner is not an exit. Each gets a row with
    // no head side.
    base.body.filter { it.isExit && it.pair?.isExit != true }.forEach { b ->
      addExit(base, head, out, b, null, b.exitLabel, b.id, true, false)
    }
    // The END id of -1 cannot clash with step ids, which start at 0.
    if (base.fallsOffEnd || head.fallsOffEnd) {
      addExit(
        base,
        head,
        out,
        null,
        null,
        "End of the function",
        END,
        base.fallsOffEnd,
        head.fallsOffEnd,
      )
    }
    return out
  }

  // --- Findings ---

  private fun findings(base: Lane?, head: Lane?, exits: List<DeltaExit>): List<ReviewFinding> {
    val out = ArrayList<ReviewFinding>()
    val oldSteps = base?.body ?: emptyList()
    val newSteps = head?.body ?: emptyList()

    // Each difference bullet becomes a finding; the title is derived from its wording.
    exits.forEach { ex ->
      // The label is lowercased so it reads mid-sentence.
      val label = ex.label.replaceFirstChar { it.lowercase() }
      ex.differences.forEach { bullet ->
        val name = bullet.substringAfter('`').substringBefore('`')
        // The else branch is the bullet where a call went from some paths to always.
        val title = when {
          "now runs before" in bullet -> "$name now runs before $label"
          "no longer runs" in bullet -> "$name no longer runs before $label"
          "may now run" in bullet -> "$name may now run before $label"
          "always ran" in bullet -> "$name is now conditional before $label"
          else -> "$name now always runs before $label"
        }
        out.add(ReviewFinding("exit", title, "Before $label: $bullet", ex.base?.line, ex.head?.line))
      }
    }

    if (base != null && head != null) {
      // END is left out because falling off the end is not a step exit.
      exits.filter { it.step != END && it.base == null }.forEach { ex ->
        out.add(
          ReviewFinding(
            "failure",
            "New exit: ${ex.label}",
            "The head can leave the function at ${ex.label}. " +
              "The base had no such exit.",
            null,
            ex.head?.line,
          ),
        )
      }
      exits.filter { it.step != END && it.head == null }.forEach { ex ->
        out.add(
          ReviewFinding(
            "failure",
            "Removed exit: ${ex.label}",
            "The base could leave the function at ${ex.label}. The head no longer does.",
            ex.base?.line,
            null,
          ),
        )
      }
    }

    // Same step, now inside or outside a guard it was not before.
    newSteps.filter { it.status == "rewrapped" }.forEach { h ->
      val b = h.pair!!
      val parent = h.parent
      if (parent != null) {
        out.add(
          ReviewFinding(
            "guard",
            "${h.block.title} is now inside ${parent.block.title}",
            "${quote(h)} now runs only inside ${quote(parent)}.",
            b.line,
            h.line,
          ),
        )
      } else {
        out.add(
          ReviewFinding(
            "guard",
            "${h.block.title} is no longer inside ${b.parent!!.block.title}",
            "${quote(h)} used to run only inside ${quote(b.parent!!)}. Now it runs without that guard.",
            b.line,
            h.line,
          ),
        )
      }
    }

    newSteps.filter { it.status == "moved" }.forEach { h ->
      val b = h.pair!!
      // Moved steps are excluded, so crossings are measured only against steps that kept their
      // relative order.
      val mates = newSteps.filter { it.pair != null && it.status != "moved" }
      // This finds a head step after h whose base partner came before b, meaning h jumped above
      // it.
      val crossedOld = mates.firstOrNull { it.index > h.index && it.pair!!.index < b.index }
      val crossedNew = mates.lastOrNull { it.index < h.index && it.pair!!.index > b.index }
      out.add(
        when {
          crossedOld != null -> ReviewFinding(
            "order",
            "${h.block.title} now runs before ${crossedOld.block.title}",
            "${quote(h)} moved up: it used to run after ${quote(crossedOld)}, " +
              "and now runs before it.",
            b.line,
            h.line,
          )

          crossedNew != null -> ReviewFinding(
            "order",
            "${h.block.title} now runs after ${crossedNew.block.title}",
            "${quote(h)} moved down: it used to run before ${quote(crossedNew)}, " +
              "and now runs after it.",
            b.line,
            h.line,
          )

          else -> ReviewFinding(
            "order",
            "${h.block.title} moved",
            "${quote(h)} is at a different place in the function.",
            b.line,
            h.line,
          )
        },
      )
    }

    newSteps.filter {
      it.status == "changed" && (
        it.block.kind == "branch" || it.block.kind == "loop"
      )
    }.forEach { h ->
      out.add(
        ReviewFinding(
          "condition",
          "Condition changed: ${h.block.title}",
          "${quote(h.pair!!)} became ${quote(h)}.",
          h.pair!!.line,
          h.line,
        ),
      )
    }

    // Calls and conditions that appear on only one side.
    if (base != null && head != null) {
      // Sets count each call once, however many steps make it.
      val oldCalls = oldSteps.flatMap { it.calls }.toSet()
      val newCalls = newSteps.flatMap { s -> s.calls }.toSet()
      (newCalls - oldCalls).forEach { call ->
        out.add(
          ReviewFinding(
            "calls",
            "Now calls $call",
            "The head calls `$call`. The base did not.",
            null,
            newSteps.first { s -> call in s.calls }.line,
          ),
        )
      }
      (oldCalls - newCalls).forEach { call ->
        out.add(
          ReviewFinding(
            "calls",
            "No longer calls $call",
            "The base called `$call`. The head does not.",
            oldSteps.first { s -> call in s.calls }.line,
            null,
          ),
        )
      }

      newSteps.filter { it.status == "added" && it.block.kind == "branch" && !it.isExit }.forEach { s ->
        out.add(
          ReviewFinding(
            "condition",
            "New condition: ${s.block.title}",
            "The head adds the check ${quote(s)}.",
            null,
            s.line,
          ),
        )
      }
      oldSteps.filter { it.status == "removed" && it.block.kind == "branch" && !it.isExit }.forEach { s ->
        out.add(
          ReviewFinding(
            "condition",
            "Removed condition: ${s.block.title}",
            "The base checked ${quote(s)}. The head does not.",
            s.line,
            null,
          ),
        )
      }
    }

    // distinctBy keeps the first finding per title, and exit findings are added first, so they
    // take priority within MAX_FINDINGS.
    return out.distinctBy { it.title }.take(MAX_FINDINGS)
  }

  // --- Shared mechanics ---

  private fun alignPair(b: Step, h: Step, status: String) {
    b.pair = h
    h.pair = b
    b.status = status
    h.status = status
  }

  /**
   * Numbers each step by how many exact anchors come before it, so the fuzzy
   * pass only pairs steps that sit between the same two anchors.
   */
  private fun alignGap(steps: List<Step>): Map<Step, Int> {
    var n = 0
    // For example, statuses same, removed, same, changed give 1, 1, 2, 2. An anchor shares its
    // number with the steps after it.
    return steps.associateWith { if (it.status == "same") ++n else n }
  }

  /** The calls made by the lane's steps with the given ids. */
  private fun callsOf(lane: Lane, ids: List<Int>): Set<String> =
    lane.body.filter { it.id in ids }.flatMap { it.calls }.toSet()

  /**
   * One exit, both sides. When both sides reach it, the calls that always or
   * only sometimes run before it are compared and described as bullets.
   */
  private fun addExit(
    base: Lane,
    head: Lane,
    out: MutableList<DeltaExit>,
    b: Step?,
    h: Step?,
    label: String,
    id: Int,
    inBase: Boolean,
    inHead: Boolean,
  ) {
    val baseExit = if (inBase) base.pathTo(b) else null
    val headExit = if (inHead) head.pathTo(h) else null

    val differences = mutableListOf<String>()
    if (baseExit != null && headExit != null) {
      val was = callsOf(base, baseExit.reached)
      // wasMaybe excludes calls that already always ran.
      val wasMaybe = callsOf(base, baseExit.maybe) - was
      val now = callsOf(head, headExit.reached)
      val nowMaybe = callsOf(head, headExit.maybe) - now

      (now - was - wasMaybe).forEach { call ->
        differences.add("`$call` now runs before this exit. In the base it did not.")
      }
      (was - now - nowMaybe).forEach { call ->
        differences.add("`$call` no longer runs before this exit.")
      }
      (nowMaybe - was - wasMaybe).forEach { call ->
        differences.add("`$call` may now run before this exit, on some paths.")
      }
      was.intersect(nowMaybe).forEach { call ->
        differences.add("`$call` always ran before this exit. Now it runs only on some paths.")
      }
      wasMaybe.intersect(now).forEach { call ->
        differences.add("`$call` ran before this exit only on some paths. Now it always does.")
      }
    }

    out.add(DeltaExit(id, label, baseExit, headExit, differences))
  }

  /** A compact, backtick-quoted line for prose. */
  private fun quote(step: Step): String {
    // Trailing braces, spaces and colons are trimmed, and the text is cut at 70 characters with no
    // ellipsis.
    val text = step.block.text.trimEnd('{', ' ', ':')
    return "`${text.take(70)}`"
  }
}
