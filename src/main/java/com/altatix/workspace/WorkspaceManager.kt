/*
 * Builds, on the first call to node or edges, one graph of the symbols parsed from every readable
 * source file under root, then answers both queries from its maps. Calls are linked to callees by
 * name alone, so a call to a name becomes an edge to every callable symbol with that name in any
 * file. The graph is never rebuilt, so it reflects the folder as it was at that first query.
 */
package com.altatix.workspace

import com.altatix.sourceparser.Language
import com.altatix.sourceparser.ParsedSymbol
import com.altatix.sourceparser.SourceParser
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isRegularFile
import kotlin.io.path.name
import kotlin.io.path.readText
import kotlin.io.path.relativeTo

/**
 * The folder that is open, null when none is, and its code graph: the symbols
 * of every file the parser reads, and the calls between them.
 */
class WorkspaceManager(val root: Path?) {
    /**
     * Built at most once, so files changed after the first query are not seen by this instance.
     */
    private val graph: Graph by lazy { build() }

    /** The symbol with [id], or null when the graph has none. */
    fun node(id: String): ParsedSymbol? = graph.nodes[id]

    /** The call edges from ([outgoing]) or to the symbol with [id]. */
    fun edges(id: String, outgoing: Boolean): List<WorkspaceEdge> =
        (if (outgoing) graph.from else graph.to)[id].orEmpty()

    /** The symbols by id, and the edges by the id they leave and the id they reach. */
    private class Graph(
        val nodes: Map<String, ParsedSymbol>,
        val from: Map<String, List<WorkspaceEdge>>,
        val to: Map<String, List<WorkspaceEdge>>,
    )

    /** Parses every file under [root] that a parser reads, hidden folders left out; a file that does not parse is skipped. */
    private fun build(): Graph {
        // With no folder open, every query finds nothing: node gives null and edges gives an empty
        // list.
        val top = root ?: return Graph(emptyMap(), emptyMap(), emptyMap())
        val sources = Files.walk(top).use { paths ->
            paths.filter { file -> file.isRegularFile() && file.relativeTo(top).parent?.any { it.name.startsWith(".") } != true }.toList()
        }.mapNotNull { file ->
            val text by lazy { file.readText() }
            // The text is read only if the language must be judged from its first 4,000
            // characters, such as a shebang; a known extension needs no read.
            val language = Language.forFile(file.name) { text.take(4_000) } ?: return@mapNotNull null
            // The path is relative to the root and joined with "/", so symbol ids are the same on
            // every platform; a parse that throws, such as on a syntax error, drops just that
            // file.
            runCatching { SourceParser.parse(file.relativeTo(top).joinToString("/"), language, text) }.getOrNull()
        }
        val symbols = sources.flatMap { it.symbols }
        // Classes and other non-callable symbols are left out. Two callables named save in
        // different files both receive an edge from every call to save.
        val byName = symbols.filter { it.callable }.groupBy { it.name }
        val edges = sources.flatMap { it.calls }.flatMap { call ->
            byName[call.name].orEmpty().map { WorkspaceEdge(call.callerId, it.id, "call") }
        }
        // If two symbols share an id, only the last one is kept.
        return Graph(symbols.associateBy { it.id }, edges.groupBy { it.from }, edges.groupBy { it.to })
    }
}
