/*
 * Suspends until the deferred Computed result completes, then returns it.
 */
package com.altatix.changes

import kotlinx.coroutines.Deferred

internal class AwaitComputed(private val analysis: Deferred<DefaultChangeManager.Computed>) {
    suspend fun run() = analysis.await()
}
