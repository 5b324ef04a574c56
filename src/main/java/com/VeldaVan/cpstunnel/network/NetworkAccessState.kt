/*
 * Holds one shared network-access snapshot and pushes each real change to registered listeners.
 * Update's defaults copy the current snapshot, so callers name only the fields they change.
 */
package com.VeldaVan.cpstunnel.network

import java.util.concurrent.CopyOnWriteArrayList

object NetworkAccessState {
    data class Snapshot(
        val monitoring: Boolean = false,
        val rawMode: MobileAccessMode = MobileAccessMode.UNKNOWN,
        val stableMode: MobileAccessMode? = null,
        val message: String = "Автопроверка выключена",
        val lastProbeMillis: Long = 0L,
    )

    /**
     * The copy-on-write list lets update iterate while other threads add or remove listeners.
     * Listeners run on the updating thread while it holds the lock.
     */
    private val listeners = CopyOnWriteArrayList<(Snapshot) -> Unit>()

    @Volatile
    private var snapshot = Snapshot()

    fun current(): Snapshot = snapshot

    @Synchronized
    fun update(
        monitoring: Boolean = snapshot.monitoring,
        rawMode: MobileAccessMode = snapshot.rawMode,
        stableMode: MobileAccessMode? = snapshot.stableMode,
        message: String = snapshot.message,
        lastProbeMillis: Long = snapshot.lastProbeMillis,
    ) {
        val next = Snapshot(monitoring, rawMode, stableMode, message, lastProbeMillis)
        // Equal snapshots are dropped, so listeners hear only actual changes.
        if (next == snapshot) return
        snapshot = next
        for (listener in listeners) listener(next)
    }

    fun addListener(listener: (Snapshot) -> Unit) {
        listeners.add(listener)
        // A new listener gets the current snapshot at once.
        listener(snapshot)
    }

    fun removeListener(listener: (Snapshot) -> Unit) {
        listeners.remove(listener)
    }

    fun markInactive(message: String = "Контроль сети не активен — VPN выключен") {
        update(monitoring = false, rawMode = MobileAccessMode.UNKNOWN, stableMode = null, message = message, lastProbeMillis = 0L)
    }
}
