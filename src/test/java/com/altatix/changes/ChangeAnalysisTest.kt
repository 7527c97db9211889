/*
 * Checks how a whole range's analysis classifies changed functions and edits made outside
 * functions, and how it handles a range with too many files. Each test commits a base and a head
 * through TestRepo and inspects the resulting changes, the entries that fall outside any function,
 * and the notes.
 */
package com.altatix.changes

import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ChangeAnalysisTest {
    @TempDir
    lateinit var dir: Path

    private val body = "    total = order.price * order.count\n    tax = total * order.rate\n    order.save(total + tax)\n    return total\n"
    private val post = "    label = order.address.strip()\n    order.post(label)\n    return label\n"

    @Test
    fun `renames, moves, formatting and edits outside functions are told apart`() {
        // In the head, place keeps its body but is named put, ship moves from a.py to b.py
        // unchanged, tidy gains only a blank line, and a.py gains an import above its functions.
        val analysis = TestRepo(dir).analyze(
            mapOf(
                "a.py" to "import os\n\n\ndef place(order):\n$body\n\ndef ship(order):\n$post",
                "b.py" to "def tidy(x):\n    return x + 1\n",
            ),
            mapOf(
                "a.py" to "import os\nimport sys\n\n\ndef put(order):\n$body",
                "b.py" to "def tidy(x):\n\n    return x + 1\n\n\ndef ship(order):\n$post",
            ),
        )

        val statuses = analysis.changes.associate { it.fn.symbol.name to it.status }
        assertEquals(mapOf("put" to "renamed", "ship" to "moved", "tidy" to "formatting"), statuses)
        // None of the three edits changes behaviour, so every change is quiet.
        assertTrue(analysis.changes.all { it.quiet })
        // The added import is the only edit outside a function, and it is reported against a.py's
        // top.
        assertEquals("a.py" to "Top of the file: imports and declarations", analysis.other.single().let { it.path to it.note })
    }

    @Test
    fun `files past the parse limit are left unparsed with a note`() {
        // 0..400 is 401 added files; one is left unparsed, so 400 are parsed and the extra file is
        // listed outside any function.
        val files = (0..400).associate { "f$it.py" to "def f$it():\n    return $it\n" }
        val analysis = TestRepo(dir).analyze(emptyMap(), files)

        assertEquals(
            listOf("1 files were left unparsed because the range is very large. They are listed under \"Outside any function\"."),
            analysis.notes,
        )
        assertEquals("Left unparsed: the range is very large", analysis.other.single().note)
    }
}
