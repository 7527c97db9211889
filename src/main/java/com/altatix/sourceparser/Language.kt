/*
 * Picks the parser language for a file name. The .py and .java extensions decide directly. A name
 * with no dot is Python only when its first line is a `#!` naming python. The `head` lambda is
 * called only in that last case, so callers can defer reading the text.
 */
package com.altatix.sourceparser

/** A language the parser reads. */
enum class Language {
    PYTHON,
    JAVA,
    ;

    companion object {
        /**
         * The language of the file [name]: by its extension, or, with no extension, by a `#!` first line naming
         * python. [head] gives the start of the text and is read only then. Null when no parser reads the file.
         */
        fun forFile(name: String, head: () -> String): Language? =
            when {
                name.endsWith(".py") -> PYTHON
                // Matching is case-sensitive, so "A.JAVA" gets null.
                name.endsWith(".java") -> JAVA
                '.' !in name && head().substringBefore('\n').let { it.startsWith("#!") && "python" in it } -> PYTHON
                else -> null
            }
    }
}
