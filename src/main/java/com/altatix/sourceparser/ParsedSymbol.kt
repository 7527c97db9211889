package com.altatix.sourceparser

/** A type or a callable declared in a file. Lines are 1-based and inclusive. */
data class ParsedSymbol(
    /** `path#qualified#kind`, with `#2`, `#3` … on later declarations that share it. */
    val id: String,
    /** The declared name. */
    val name: String,
    /** The enclosing types' and functions' names and its own, joined by ".". */
    val qualified: String,
    /** "class", "interface", "enum", "record", "function", "method" or "constructor". */
    val kind: String,
    /** The innermost enclosing type's name, or null. */
    val owner: String?,
    /** The declaration's first line, decorators and annotations included. */
    val startLine: Int,
    /** The declaration's last line. */
    val endLine: Int,
    /** The declaration's text from its start to its body. */
    val signature: String,
    /** True for functions, methods and constructors. */
    val callable: Boolean,
    /** A callable's control-flow blocks in source order, its entry first; empty for a type. */
    val blocks: List<ParsedBlock>,
)
