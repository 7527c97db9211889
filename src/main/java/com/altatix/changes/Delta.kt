/*
 * Groups delta steps, rows, exits and review findings into one value; whether it changed depends
 * only on the steps.
 */
package com.altatix.changes

import com.altatix.client.response.DeltaExit
import com.altatix.client.response.DeltaRow
import com.altatix.client.response.DeltaStep
import com.altatix.client.response.ReviewFinding

/**
 * changed is recomputed on each read, and an empty steps list gives false.
 */
class Delta(
    val steps: List<DeltaStep>,
    val rows: List<DeltaRow>,
    val exits: List<DeltaExit>,
    val findings: List<ReviewFinding>,
) {
    /** Whether any step's status is other than "same". */
    val changed get() = steps.any { it.status != "same" }
}
