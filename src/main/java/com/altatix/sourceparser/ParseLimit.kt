package com.altatix.sourceparser

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/** Bounds how many files are parsed at once. */
object ParseLimit {
    /** The shared dispatcher files are parsed on: [Dispatchers.Default] limited to the machine's cores. */
    val dispatcher: CoroutineDispatcher = Dispatchers.Default.limitedParallelism(Runtime.getRuntime().availableProcessors())
}
