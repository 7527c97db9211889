/*
 * Checks how ReviewCases groups a range's changed functions into cases, weighs them, orders their
 * reasons and gives them ids. The helper commits one base of orders.py and a head that changes
 * every function in a different way, plus a new test file. It passes a callers lookup in which
 * place is called by ship. The log line in other varies between repositories, so a test can
 * compare the same case across two analyses.
 */
package com.altatix.changes

import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ReviewCasesTest {
    @TempDir
    lateinit var dir: Path

    private val base = "def place(order):\n    check(order)\n    return order\n\n\ndef ship(order):\n    return order\n\n\n" +
        "def other(x):\n    return x\n\n\ndef tidy(x):\n    return x + 1\n"

    /**
     * The head adds an import outside any function, adds audit to place, gives ship a raising
     * guard and a call to place, adds the log line to other, and adds a blank line to tidy.
     */
    private fun head(log: String) = "import os\n\n\ndef place(order):\n    check(order)\n    audit(order)\n    return order\n\n\n" +
        "def ship(order):\n    if not order:\n        raise ValueError(order)\n    return place(order)\n\n\n" +
        "def other(x):\n    $log\n    return x\n\n\ndef tidy(x):\n\n    return x + 1\n"

    /**
     * Each folder is its own repository, so one test can build two analyses without their commits
     * mixing.
     */
    private fun cases(folder: String, log: String): List<Case> {
        val analysis = TestRepo(dir.resolve(folder)).analyze(
            mapOf("orders.py" to base),
            mapOf("orders.py" to head(log), "tests/test_orders.py" to "def test_other():\n    assert other(1) == 1\n"),
        )
        // The graph knows that ship calls place.
        return ReviewCases.of(analysis) { if (it.fn.symbol.name == "place") listOf("orders.py#ship#function") else null }
    }

    @Test
    fun `functions that call each other share a case, and quiet and outside edits get their own`() {
        val cases = cases("one", "log(x)")

        val byFunctions = cases.associate { case -> case.changes.map { it.fn.symbol.name }.sorted() to case.kind }
        // place and ship share a case because the lookup links them; test_other, a new function in
        // the new test file, gets its own behaviour case.
        assertEquals(
            mapOf(
                listOf("place", "ship") to "behavior", listOf("other") to "behavior", listOf("test_other") to "behavior",
                listOf("tidy") to "quiet", emptyList<String>() to "outside",
            ),
            byFunctions,
        )
        val quiet = cases.single { it.kind == "quiet" }
        // The quiet case weighs 0, and its reason counts one function and no files.
        assertEquals(0 to "1 functions, 0 files", quiet.weight to quiet.reasons.single().detail)
        assertEquals(0, ReviewCases.weight(quiet.changes.single()))
        val outside = cases.single { it.kind == "outside" }
        // The outside case holds the file whose import was added above its functions.
        assertEquals("orders.py" to "1 files", outside.files.single().path to outside.reasons.single().detail)
    }

    @Test
    fun `reasons come heaviest first, with the changed tests that mention a function`() {
        val cases = cases("one", "log(x)")

        // Cases come heaviest first, and the first is titled by its own heaviest finding: ship's
        // new raise.
        val shipped = cases.first()
        assertEquals("ship: New exit: Raise", shipped.title)
        assertEquals(listOf("failure", "exit", "condition", "calls"), shipped.reasons.map { it.code })
        // The last reason's detail reports further findings like it as a count instead of listing
        // them.
        assertEquals("and 2 more like it", shipped.reasons.last().detail)
        val other = cases.single { case -> case.changes.any { it.fn.symbol.name == "other" } }
        // The tests reason names the changed test file, which mentions other.
        assertEquals("tests/test_orders.py", other.reasons.single { it.code == "tests" }.detail)
    }

    @Test
    fun `an id stays while its functions do, and the fingerprint follows their text`() {
        val before = cases("one", "log(x)").single { case -> case.changes.any { it.fn.symbol.name == "other" } }
        val after = cases("two", "log(x, 2)").single { case -> case.changes.any { it.fn.symbol.name == "other" } }

        // The id depends only on which functions are in the case, so changing other's text keeps
        // it.
        assertEquals(before.id, after.id)
        // The fingerprint follows the functions' text, so log(x) and log(x, 2) give different
        // fingerprints.
        assertNotEquals(before.fingerprint, after.fingerprint)
    }
}
