/*
 * Checks that WorkspaceManager, built over a temporary folder of Python files, reports a
 * function's callers as edges and finds nodes by their path#name#kind id.
 */
package com.altatix.workspace

import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class WorkspaceManagerTest {
    @Test
    fun `edges to a function are its callers, hidden folders left out`(@TempDir dir: Path) {
        dir.resolve("a.py").writeText("def f():\n    g()\n\n\ndef g():\n    pass\n")
        dir.resolve("pkg").createDirectories().resolve("b.py").writeText("def h(x):\n    x.g()\n")
        // k also calls g, so leaving it out of the expected callers shows that dot-prefixed
        // folders are skipped.
        dir.resolve(".hidden").createDirectories().resolve("c.py").writeText("def k():\n    g()\n")
        val workspace = WorkspaceManager(dir)

        // Sorting makes the check independent of edge order.
        val callers = workspace.edges("a.py#g#function", false).map { it.from }.sorted()

        assertEquals(listOf("a.py#f#function", "pkg/b.py#h#function"), callers)
        assertEquals("g", workspace.node("a.py#g#function")?.name)
        assertNull(workspace.node("a.py#nope#function"))
    }
}
