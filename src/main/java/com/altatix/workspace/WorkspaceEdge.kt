package com.altatix.workspace

/** An edge of the folder's code graph, of [type] "call" from the caller's id to the callee's. */
data class WorkspaceEdge(
    val from: String,
    val to: String,
    val type: String,
)
