package com.altatix.workspace

/** A request the workspace refuses, with an HTTP-like [status] and a message for the user. */
class WorkspaceException(
    val status: Int,
    message: String,
) : RuntimeException(message)
