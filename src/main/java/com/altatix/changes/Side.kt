package com.altatix.changes

import com.altatix.sourceparser.Language
import com.altatix.sourceparser.ParsedSource
import com.altatix.sourceparser.ParsedSymbol

// One side of a diff: its parsed source, its outermost functions, and its non-callable symbols.
// A callable that lies inside another callable is not carried as a function of its own.
class Side(
    val path: String,
    text: String,
    val source: ParsedSource,
    private val language: Language,
) {
    val lines: List<String> = text.lines()

    val functions: List<Fn> =
        source.symbols
            .filter { it.callable }
            .let { all ->
                all.filter { symbol ->
                    all.none {
                        // Only strict containment drops a symbol, so two callables with identical
                        // start and end lines both stay functions.
                        it !== symbol &&
                            it.startLine <= symbol.startLine &&
                            it.endLine >= symbol.endLine &&
                            (it.startLine < symbol.startLine || it.endLine > symbol.endLine)
                    }
                }
            }.map { Fn(it, this) }

    val types: List<ParsedSymbol> = source.symbols.filter { !it.callable }

    /**
     * Python keeps leading whitespace because indentation carries meaning there. Blank lines are
     * dropped everywhere, so texts that differ only in those compare equal.
     */
    fun normalize(text: String): String =
        text
            .lineSequence()
            .map { if (language == Language.PYTHON) it.trimEnd() else it.trim() }
            .filter { it.isNotEmpty() }
            .joinToString("\n")
}
