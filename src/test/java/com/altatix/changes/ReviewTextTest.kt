/*
 * Checks ReviewText's paging of the cases in an overview and its cutting of a long line selection.
 */
package com.altatix.changes

import com.altatix.client.response.LineEditResponse
import com.altatix.client.response.ReviewDiffResponse
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ReviewTextTest {
    @Test
    fun `the overview lists the cases a page at a time`() {
        // Weights fall from 44 to 0, so c1 is heaviest and c45 lightest.
        val cases = (1..45).map { Case("c$it", "behavior", "Case $it", emptyList(), emptyList(), emptyList(), 45 - it, "") }
        val first = ReviewText.overview("base a → head b", Listing(emptyList()), null, cases, 1).text
        val second = ReviewText.overview("base a → head b", Listing(emptyList()), null, cases, 2).text

        // A page holds 40 cases, so c40 is the last case on page 1.
        assertTrue("case_id=c40 " in first && "case_id=c41 " !in first)
        assertTrue("… and 5 lighter cases not listed here (page 1 of 2). read_change with page=2 lists the next ones." in first)
        assertTrue("… 40 heavier cases are on the pages before this one (page 2 of 2)." in second)
        // Page 2 holds the remaining 45 − 40 = 5 cases.
        assertEquals(5, second.lines().count { it.startsWith("- case_id=") })
    }

    @Test
    fun `a long selection is cut and the rest pointed at`() {
        val text = (1..2500).joinToString("\n") { "line $it" }
        val diff = ReviewDiffResponse(text, text + "\nmore", listOf(LineEditResponse(2501, 0, 2501, 1)), emptyList(), emptyList())

        val shown = ReviewText.lines("a.txt", true, "HEAD", "HEAD~1", diff, 1, 2501, null) { "" }!!

        assertEquals("a.txt:1-2000", shown.title)
        assertTrue("… lines 2001-2501 of the selection are not shown (over 2000 lines)" in shown.text)
        assertTrue("These lines are unchanged between the two revisions." in shown.text)
    }
}
