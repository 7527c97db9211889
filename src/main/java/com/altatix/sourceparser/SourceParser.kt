/*
 * Parses one file's text with tree-sitter for its language and hands the syntax tree to a fresh
 * SourceWalk, which returns its symbols and calls.
 */
package com.altatix.sourceparser

import org.treesitter.TSParser
import org.treesitter.TreeSitterJava
import org.treesitter.TreeSitterPython

/** Parses a file's text into its symbols, their blocks and their calls. */
object SourceParser {
    /**
     * Parses [text], the file at [path], with a parser of its own, since tree-sitter parsers are not shared between
     * threads. Throws when the tree has syntax errors. The binding frees the tree and parser once unreachable.
     */
    fun parse(path: String, language: Language, text: String): ParsedSource {
        // A new parser per call lets files be parsed in parallel.
        val parser = TSParser()
        parser.setLanguage(if (language == Language.PYTHON) TreeSitterPython() else TreeSitterJava())
        val root = parser.parseString(null, text).rootNode
        // An error node anywhere fails the whole file, so no partial result is returned.
        check(!root.hasError()) { "$path has syntax errors" }
        // The walk slices the UTF-8 bytes, because tree-sitter positions are byte offsets.
        return SourceWalk(path, language, text.toByteArray()).run(root)
    }
}
