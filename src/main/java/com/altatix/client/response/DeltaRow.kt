package com.altatix.client.response

/** A row of the merged view: the step id on each side, null where that side has none. */
data class DeltaRow(
    val old: Int? = null,
    val new: Int? = null,
)
