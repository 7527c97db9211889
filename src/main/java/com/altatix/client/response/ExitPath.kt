package com.altatix.client.response

/** The steps that surely or maybe run before an exit on one side. */
data class ExitPath(
    val line: Int,
    val reached: List<Int>,
    val maybe: List<Int>,
)
