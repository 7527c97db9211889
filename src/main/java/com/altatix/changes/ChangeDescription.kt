/*
 * Builds review text for a base/head range: an overview of the listing when no case id is given,
 * otherwise the text for that one case.
 */
package com.altatix.changes

internal class ChangeDescription(
    private val caseId: String?,
    private val manager: DefaultChangeManager,
    private val page: Int,
    private val base: String,
    private val head: String,
) {
    suspend fun run(): CaseText? {
        // If resolving the range fails, the result is null and no exception is thrown.
        val range = runCatching { manager.range(base, head) }.getOrNull() ?: return null
        val scope = "base ${range.base.label} → head ${range.head.label}"
        if (caseId == null) {
            val listing = runCatching { manager.listing(range, false) }.getOrNull() ?: return null
            // The wait is capped at CONTEXT_WAIT_MS, and a failed wait leaves analysis null, so
            // the overview is built without cases.
            val analysis = runCatching { manager.await(range, DefaultChangeManager.CONTEXT_WAIT_MS) }.getOrNull()
            return ReviewText.overview(scope, listing, manager.revision(range.base, range.tip).note, analysis?.cases, page)
        }
        // This call passes no wait limit. A failed wait or an unknown case id returns null.
        val analysis = runCatching { manager.await(range) }.getOrNull() ?: return null
        val case = analysis.cases.find { it.id == caseId } ?: return null
        return ReviewText.case(scope, range.base.label, range.head.label, case)
    }
}
