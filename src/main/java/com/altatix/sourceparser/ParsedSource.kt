package com.altatix.sourceparser

/** One parsed file: its symbols and the calls made in its callables, both in source order. */
data class ParsedSource(
    /** Types and callables, outer before inner. */
    val symbols: List<ParsedSymbol>,
    /** Every call made in a callable's body. */
    val calls: List<ParsedCall>,
)
