package com.altatix.changes

import com.altatix.sourceparser.ParsedSymbol

/** One function on one side: the walked symbol, the lines it spans, and their normalized text. */
class Fn(val symbol: ParsedSymbol, val side: Side) {
  val raw: String = run {
    // 1-based inclusive lines map to subList(startLine - 1, endLine), so lines 3..5 become indices
    // 2 until 5. Clamping keeps both ends within the side's lines.
    val start = (symbol.startLine - 1).coerceIn(0, side.lines.size)
    val end = symbol.endLine.coerceIn(0, side.lines.size)
    side.lines.subList(start, end).joinToString("\n")
  }

  val normalized: String = side.normalize(raw)
  val signature: String = symbol.signature.replace("\\s+".toRegex(), " ").trim()

  fun lane(): Lane = Lane(symbol, side.lines, side.source.calls)

  /** Whether the 1-based line run overlaps this function. A count of zero covers nothing. */
  fun covers(
    start: Int,
    count: Int,
  ): Boolean = count > 0 && start <= symbol.endLine && start + count - 1 >= symbol.startLine
}
