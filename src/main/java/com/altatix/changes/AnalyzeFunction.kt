/*
 * Adapts ChangeAnalysis.analyze into a suspending function value that takes a Listing.
 */
package com.altatix.changes

internal class AnalyzeFunction(private val receiver: ChangeAnalysis) : suspend (Listing) -> RangeAnalysis {
    override suspend operator fun invoke(listing: Listing) = receiver.analyze(listing)
}
