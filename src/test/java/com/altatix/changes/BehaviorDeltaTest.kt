/*
 * Checks the findings produced by analysing one Python function, pay(order), whose body differs
 * between a base commit and a head commit. Each test writes both bodies through TestRepo, takes
 * the single changed function, and looks for a finding with a given code and title. The last two
 * tests also follow an exit's reached step ids back to the steps' head titles, which shows the
 * path the analysis traced to that exit.
 */
package com.altatix.changes

import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class BehaviorDeltaTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Only the body after the def line differs, and single() fails unless exactly one function is
     * reported as changed.
     */
    private fun change(base: String, head: String): Change =
        TestRepo(dir).analyze(mapOf("m.py" to "def pay(order):\n$base"), mapOf("m.py" to "def pay(order):\n$head")).changes.single()

    /**
     * The failure message lists every finding, so a mismatch shows what the analysis produced
     * instead.
     */
    private fun assertFinding(code: String, title: String, change: Change) =
        assertTrue(change.findings.any { it.code == code && it.title == title }, "$code $title in ${change.findings}")

    @Test
    fun `a step now inside a new condition, or out of a deleted one, is a guard`() {
        val bare = "    charge(order)\n    return order\n"
        val guarded = "    if order.ok:\n        charge(order)\n    return order\n"
        // The same two bodies in the opposite order give the opposite title, so guards are
        // detected in both directions.
        assertFinding("guard", "charge(order) is now inside If order.ok", change(bare, guarded))
        assertFinding("guard", "charge(order) is no longer inside If order.ok", change(guarded, bare))
    }

    @Test
    fun `an exit the head no longer has is a failure`() = assertFinding(
        "failure", "Removed exit: Return",
        change("    if not order:\n        return None\n    charge(order)\n    return order\n", "    charge(order)\n    return order\n"),
    )

    @Test
    fun `a call that now runs before an exit`() = assertFinding(
        "exit", "audit() now runs before return",
        change("    charge(order)\n    return order\n", "    charge(order)\n    audit(order)\n    return order\n"),
    )

    @Test
    fun `a step that moved past another is reordered`() = assertFinding(
        "order", "charge(order) now runs after audit(order)",
        change("    charge(order)\n    audit(order)\n    return order\n", "    audit(order)\n    charge(order)\n    return order\n"),
    )

    @Test
    fun `a condition whose words changed`() = assertFinding(
        "condition", "Condition changed: If order.total > 100",
        change("    if order.total > 10:\n        charge(order)\n", "    if order.total > 100:\n        charge(order)\n"),
    )

    @Test
    fun `a one-line branch's exit is the only new exit and the function can still fall off its end`() {
        val change = change("    print(order)\n", "    if order is None: return 0\n    print(order)\n")
        // The new return on the one-line if is the only failure finding; falling off the end,
        // which both versions can do, is not reported as a new exit.
        assertEquals(listOf("New exit: If order is None → return 0"), change.findings.filter { it.code == "failure" }.map { it.title })
        val end = change.delta.exits.single { it.label == "End of the function" }
        // The reached ids are looked up in the delta's steps to get their head titles, which gives
        // the path taken to that exit.
        val titles = end.head!!.reached.map { id -> change.delta.steps.single { it.id == id }.new!!.title }
        // Falling off the end passes the condition (taken as false) and then print, so both steps
        // are on that path.
        assertEquals(listOf("If order is None", "print(order)"), titles)
    }

    @Test
    fun `the path to an exit in an else arm skips the other arm`() {
        val change = change(
            "    if order.ok:\n        charge(order)\n    else:\n        return None\n    return order\n",
            "    if order.ok:\n        charge(order)\n    else:\n        refund(order)\n        return None\n    return order\n",
        )
        val exit = change.delta.exits.single { it.head?.line == 6 }
        val titles = exit.head!!.reached.map { id -> change.delta.steps.single { it.id == id }.new!!.title }
        // charge(order) sits in the other arm, so the path goes through the condition and then
        // straight to refund.
        assertEquals(listOf("If order.ok", "refund(order)"), titles)
    }
}
