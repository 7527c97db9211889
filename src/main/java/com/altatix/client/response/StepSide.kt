package com.altatix.client.response

/** One step of a function on one side: its lines, title, text, depth and calls. */
data class StepSide(
    val line: Int,
    val endLine: Int,
    val title: String,
    val text: String,
    val depth: Int,
    val calls: List<String>,
)
