/*
 * Counts concurrent holders with a semaphore: tryAcquire returns false at once when no permit is
 * left, and each successful tryAcquire needs exactly one release, since release never checks for a
 * matching acquire.
 */
package com.VeldaVan.cpstunnel.socks

import java.util.concurrent.Semaphore

class SocksClientAdmissionGate(
    maxConcurrent: Int,
) {
    init {
        require(maxConcurrent > 0) { "maxConcurrent must be positive" }
    }

    // Fair semaphore; clients are admitted only through the non-blocking tryAcquire.
    private val permits = Semaphore(maxConcurrent, true)

    fun tryAcquire(): Boolean = permits.tryAcquire()

    fun release() {
        permits.release()
    }

    internal fun availablePermitsForTests(): Int = permits.availablePermits()
}
