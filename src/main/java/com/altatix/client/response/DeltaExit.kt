package com.altatix.client.response

/** One exit of a function on both sides, and how the calls before it differ. */
data class DeltaExit(
    val step: Int,
    val label: String,
    val base: ExitPath?,
    val head: ExitPath?,
    val differences: List<String>,
)
