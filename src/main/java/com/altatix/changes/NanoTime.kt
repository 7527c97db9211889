package com.altatix.changes

// System.nanoTime as a function reference.
internal object NanoTime : () -> Long {
    /**
     * Monotonic, so readings are only meaningful as differences.
     */
    override fun invoke(): Long = System.nanoTime()
}
