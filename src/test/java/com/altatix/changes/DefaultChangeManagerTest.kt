/*
 * Exercises DefaultChangeManager against a repository with two commits and an uncommitted edit.
 * setUp commits orders.py, Shop.java and util.py. The second commit adds an audit call to place,
 * adds a throwing guard to Shop.total, and renames util.py to helpers.py with the same text. The
 * working tree then makes ship call place. Each test asks the manager for a review, cases, a
 * single case, a diff or a description of HEAD~1..HEAD or of the working tree. The status helper
 * turns a refused request into its status code.
 */
package com.altatix.changes

import com.altatix.client.response.LineEditResponse
import com.altatix.workspace.WorkspaceException
import com.altatix.workspace.WorkspaceManager
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DefaultChangeManagerTest {
    @TempDir
    lateinit var dir: Path

    private lateinit var manager: DefaultChangeManager

    private val ship = "\n\ndef ship(order):\n    return order\n"
    /**
     * The %s slot is empty in the first commit and holds the guard's three lines in the second.
     */
    private val shop = "class Shop {\n    int total(int price, int count) {\n%s        return price * count;\n    }\n}\n"

    @BeforeEach
    fun setUp() {
        val repo = TestRepo(dir)
        repo.commit(
            mapOf(
                "orders.py" to "def place(order):\n    check(order)\n    return order\n$ship",
                "Shop.java" to shop.format(""),
                "util.py" to "def helper(value):\n    text = str(value).strip().lower()\n    return text.replace(' ', '_')\n",
            ),
        )
        // Deleting util.py and adding helpers.py with identical text in one commit lets Git see a
        // rename, which describeLines later relies on.
        repo.commit(
            mapOf(
                "orders.py" to "def place(order):\n    check(order)\n    audit(order)\n    return order\n$ship",
                "Shop.java" to shop.format("        if (count < 0) {\n            throw new IllegalArgumentException(\"count\");\n        }\n"),
                "util.py" to null,
                "helpers.py" to "def helper(value):\n    text = str(value).strip().lower()\n    return text.replace(' ', '_')\n",
            ),
        )
        // Uncommitted: ship now calls place.
        repo.write(mapOf("orders.py" to "def place(order):\n    check(order)\n    audit(order)\n    return order\n" + ship.replace("    return", "    place(order)\n    return")))
        // The workspace graph is read from the working tree, where ship calls place, which is why
        // place has one caller.
        manager = DefaultChangeManager(WorkspaceManager(dir))
    }

    @AfterEach
    fun tearDown() = manager.close()

    /**
     * Returns 0 when the call succeeds and the exception's status when it is refused; any other
     * exception still fails the test.
     */
    private fun status(call: suspend () -> Unit): Int = runBlocking {
        try {
            call()
            0
        } catch (e: WorkspaceException) {
            e.status
        }
    }

    /**
     * Picks the id of the case whose paths include orders.py.
     */
    private suspend fun ordersCase() = manager.cases("HEAD~1", "HEAD").cases.single { "orders.py" in it.paths }.id

    @Test
    fun `review with no range takes the uncommitted work`() = runBlocking {
        val review = manager.review(null, null)

        assertEquals("working tree", review.head.label)
        assertEquals(listOf("orders.py"), review.listing.map { it.path })
        // With no range, the only difference from the last commit is ship's new place(order) line,
        // so the counts are one line added and none removed.
        assertEquals(1 to 0, review.added to review.removed)
    }

    @Test
    fun `peek shows an analysis only once one has finished`() = runBlocking {
        // Before any call to cases, peek reports no analysis; cases runs one, and the next peek
        // sees its three cases.
        assertFalse(manager.peek("HEAD~1", "HEAD").analyzed)
        manager.cases("HEAD~1", "HEAD")

        val peeked = manager.peek("HEAD~1", "HEAD")
        assertTrue(peeked.analyzed)
        assertEquals(3, peeked.cases.size)
    }

    @Test
    fun `cases marks each file with the cases that touch it`() = runBlocking {
        val review = manager.cases("HEAD~1", "HEAD")

        // There are two behaviour cases, for place's audit call and Shop's guard, and one quiet
        // case, for the identical rename.
        assertEquals(listOf("behavior", "behavior", "quiet"), review.cases.map { it.kind }.sorted())
        assertEquals(listOf("Shop.java", "helpers.py", "orders.py"), review.listing.map { it.path })
        // Every file's findings hold exactly one case id, and that case touches only that file.
        review.listing.forEach { file -> assertEquals(file.path, review.cases.single { it.id in file.findings }.paths.single()) }
    }

    @Test
    fun `case gives its functions with findings, steps and callers`() = runBlocking {
        val place = manager.case("HEAD~1", "HEAD", ordersCase())!!.changes.single()

        // A function's id joins its path, its name and its kind with "#".
        assertEquals("place" to "orders.py#place#function", place.name to place.id)
        assertEquals(1, place.callers)
        assertTrue(place.findings.any { it.title == "Now calls audit()" })
        // The audit call appears as an added step whose head calls list audit().
        assertTrue(place.steps.any { it.status == "added" && it.new?.calls == listOf("audit()") })
        // An unknown case id gives null rather than a refusal.
        assertNull(manager.case("HEAD~1", "HEAD", "nope"))
    }

    @Test
    fun `diff gives a file's texts, edits and changed functions`() = runBlocking {
        val diff = manager.diff("HEAD~1", "HEAD", "orders.py", null)

        assertEquals(listOf(LineEditResponse(3, 0, 3, 1)), diff.edits)
        assertEquals(listOf("place"), diff.functions.map { it.qualified })
        assertTrue("audit(order)" in diff.head!! && "audit(order)" !in diff.base!!)
        // A path with no change in the range is refused with 404.
        assertEquals(404, status { manager.diff("HEAD~1", "HEAD", "nope.py", null) })
    }

    @Test
    fun `describe gives the range's overview and a case's text`() = runBlocking {
        val id = ordersCase()

        val overview = manager.describe("HEAD~1", "HEAD", null)!!.text
        // Three files and four added lines: one in orders.py, three in Shop.java, and none for the
        // identical rename.
        assertTrue(overview.startsWith("Review of base HEAD~1 → head HEAD: 3 files, +4 −0 lines."), overview)
        assertTrue("- case_id=$id · place: " in overview)
        assertTrue(manager.describe("HEAD~1", "HEAD", id)!!.text.startsWith("Review case $id: place: "))
    }

    @Test
    fun `describeLines finds a renamed file by its old name`() = runBlocking {
        // util.py exists only at the base, and its lines are still found through the rename to
        // helpers.py.
        val lines = manager.describeLines("HEAD~1", "HEAD", "util.py", "base", 1, 2)!!

        assertEquals("util.py:1-2", lines.title)
        assertTrue(lines.text.startsWith("The user selected util.py lines 1-2 at the base (HEAD~1):"))
        assertTrue("These lines are unchanged between the two revisions." in lines.text)
    }

    @Test
    fun `an analysis that failed is started again on the next request`() {
        var runs = 0
        // The first run throws and later runs do the real analysis, so the counter shows whether
        // the analysis was started again.
        val flaky: suspend (Listing) -> RangeAnalysis = { if (runs++ == 0) error("read failed") else ChangeAnalysis.analyze(it) }
        DefaultChangeManager(WorkspaceManager(dir), flaky).use { flakyManager ->
            assertEquals(500, status { flakyManager.cases("HEAD~1", "HEAD") })
            assertEquals(3, runBlocking { flakyManager.cases("HEAD~1", "HEAD") }.cases.size)
        }
    }

    @Test
    fun `a range that cannot be reviewed is refused with its status`() {
        // No open folder gives 409; a base that does not resolve, or the working tree used as the
        // base, gives 400.
        assertEquals(409, status { DefaultChangeManager(WorkspaceManager(null)).use { it.review(null, null) } })
        assertEquals(400, status { manager.review("nope", "HEAD") })
        assertEquals(400, status { manager.review("WORKTREE", "HEAD") })
    }
}
