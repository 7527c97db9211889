package com.altatix.client.response

/** A step compared across the two sides. */
data class DeltaStep(
    val id: Int,
    val status: String,
    val kind: String,
    val old: StepSide?,
    val new: StepSide?,
)
