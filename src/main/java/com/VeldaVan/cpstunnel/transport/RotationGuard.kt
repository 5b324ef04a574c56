package com.VeldaVan.cpstunnel.transport

import java.util.concurrent.atomic.AtomicLong

/**
 * A value from newGeneration stops being current after any later newGeneration or invalidate call.
 */
internal class RotationGuard {
    private val generation = AtomicLong(0L)

    fun newGeneration(): Long = generation.incrementAndGet()

    fun isCurrent(value: Long): Boolean = generation.get() == value

    fun invalidate() {
        generation.incrementAndGet()
    }
}
