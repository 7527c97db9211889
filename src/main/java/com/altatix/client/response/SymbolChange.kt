package com.altatix.client.response

/** One changed function of a case, with its findings, steps, rows and exits. */
data class SymbolChange(
    val key: String,
    val name: String,
    val owner: String?,
    val kind: String,
    val status: String,
    val path: String,
    val basePath: String?,
    val base: ChangeSide?,
    val head: ChangeSide?,
    val id: String?,
    val callers: Int?,
    val findings: List<ReviewFinding>,
    val steps: List<DeltaStep>,
    val rows: List<DeltaRow>,
    val exits: List<DeltaExit>,
)
