/*
 * Holds one immutable tunnel Snapshot and a bounded event history for the rest of the app. Each
 * mutator runs under the object's monitor, builds a new Snapshot with copy(), and returns early if
 * nothing changed. Otherwise it publishes the Snapshot and calls every snapshot listener on the
 * caller's thread while the monitor is still held. update() and recordDiagnostic() also add
 * entries to the history, which eventLock guards. Event listeners get a no-argument signal and
 * must call events() to read the list.
 */
package com.VeldaVan.cpstunnel.vpn

import com.VeldaVan.cpstunnel.billing.AccountSnapshot
import java.util.ArrayDeque
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

/** Small in-process state bus. */
object TunnelState {
    enum class Status { DISCONNECTED, CONNECTING, CONNECTED, STOPPING, ERROR }
    data class AppExclusionStatus(
        val requested: Int = 0,
        val applied: Int = 0,
        val unavailable: Int = 0,
        val bypassBlockedByLockdown: Boolean = false,
        val updatedAtMillis: Long = 0
    )
    data class Snapshot(
        val status: Status,
        val message: String = "",
        val transport: String = "",
        val sinceMillis: Long = System.currentTimeMillis(),
        val traffic: TunnelTraffic = TunnelTraffic.ZERO,
        val monthlyQuota: MonthlyQuotaSnapshot? = null,
        val account: AccountSnapshot? = null,
        val activeNodeId: String = "",
        val trustedWifiPausedSsid: String = "",
        val appExclusions: AppExclusionStatus = AppExclusionStatus()
    )

    data class Event(
        val timestampMillis: Long,
        val status: Status,
        val message: String,
        val transport: String,
        val source: String = "STATE"
    )

    /**
     * A CopyOnWriteArrayList lets add or remove run during a forEach notification, because the
     * loop iterates a stable copy.
     */
    private val listeners = CopyOnWriteArrayList<(Snapshot) -> Unit>()
    private val eventListeners = CopyOnWriteArrayList<() -> Unit>()
    /**
     * This is separate from the object's monitor, so events() and recordDiagnostic do not wait on
     * snapshot mutators. update takes the monitor first and then this lock, never the reverse.
     */
    private val eventLock = Any()
    private val eventHistory = ArrayDeque<Event>()
    /**
     * The field is volatile so current() can read it without locking and still see the latest
     * published Snapshot.
     */
    @Volatile private var snapshot = Snapshot(Status.DISCONNECTED)
    private const val MAX_EVENTS = 100

    fun current(): Snapshot = snapshot

    @Synchronized fun update(
        status: Status,
        message: String = "",
        transport: String = "",
        nowMillis: Long = System.currentTimeMillis()
    ) {
        val previous = snapshot
        // sinceMillis survives a repeated status, so CONNECTED then CONNECTED keeps the first
        // timestamp. Traffic resets only when entering CONNECTING, so a second CONNECTING update
        // keeps the counters.
        val next = previous.copy(
            status = status,
            message = message,
            transport = transport,
            sinceMillis = if (previous.status == status) previous.sinceMillis else nowMillis,
            traffic = if (status == Status.CONNECTING && previous.status != Status.CONNECTING) {
                TunnelTraffic.ZERO
            } else {
                previous.traffic
            }
        )
        snapshot = next
        // A STATE event is recorded before any listener runs. Event listeners fire only if a new
        // event was actually appended.
        val eventChanged = appendEventIfChanged(next, nowMillis)
        listeners.forEach { it(next) }
        if (eventChanged) eventListeners.forEach { it() }
    }

    @Synchronized fun updateQuota(quota: MonthlyQuotaSnapshot) {
        if (snapshot.monthlyQuota == quota) return
        snapshot = snapshot.copy(monthlyQuota = quota)
        listeners.forEach { it(snapshot) }
    }

    @Synchronized fun updateTrustedWifiPause(ssid: String?) {
        // A null SSID becomes the empty string, which is stored when there is no pause.
        val value = ssid.orEmpty()
        if (snapshot.trustedWifiPausedSsid == value) return
        snapshot = snapshot.copy(trustedWifiPausedSsid = value)
        listeners.forEach { it(snapshot) }
    }

    @Synchronized fun updateActiveNode(nodeId: String) {
        // The ID is trimmed before comparing, so " a " and "a" count as the same node and do not
        // trigger a notification.
        val cleanId = nodeId.trim()
        if (snapshot.activeNodeId == cleanId) return
        snapshot = snapshot.copy(activeNodeId = cleanId)
        listeners.forEach { it(snapshot) }
    }

    @Synchronized fun updateAppExclusions(
        requested: Int,
        applied: Int,
        unavailable: Int,
        bypassBlockedByLockdown: Boolean = false,
        nowMillis: Long = System.currentTimeMillis()
    ) {
        // Negative counts are clamped to 0. updatedAtMillis is part of equality, so two calls with
        // the same counts but different nowMillis still notify listeners.
        val status = AppExclusionStatus(
            requested = requested.coerceAtLeast(0),
            applied = applied.coerceAtLeast(0),
            unavailable = unavailable.coerceAtLeast(0),
            bypassBlockedByLockdown = bypassBlockedByLockdown,
            updatedAtMillis = nowMillis
        )
        if (snapshot.appExclusions == status) return
        snapshot = snapshot.copy(appExclusions = status)
        listeners.forEach { it(snapshot) }
    }

    @Synchronized fun clearAppExclusions() {
        // The current value is compared with a fresh default instance, so listeners are notified
        // only when something non-default is present.
        if (snapshot.appExclusions == AppExclusionStatus()) return
        snapshot = snapshot.copy(appExclusions = AppExclusionStatus())
        listeners.forEach { it(snapshot) }
    }

    @Synchronized fun updateTransport(transport: String) {
        if (snapshot.transport == transport) return
        snapshot = snapshot.copy(transport = transport)
        listeners.forEach { it(snapshot) }
    }

    @Synchronized fun updateAccount(account: AccountSnapshot) {
        if (snapshot.account == account) return
        snapshot = snapshot.copy(account = account)
        listeners.forEach { it(snapshot) }
    }

    @Synchronized fun clearAccessSnapshots() {
        // Quota and account are cleared together in one copy, which produces a single
        // notification.
        if (snapshot.monthlyQuota == null && snapshot.account == null) return
        snapshot = snapshot.copy(monthlyQuota = null, account = null)
        listeners.forEach { it(snapshot) }
    }

    @Synchronized fun updateTraffic(traffic: TunnelTraffic) {
        if (snapshot.traffic == traffic) return
        snapshot = snapshot.copy(traffic = traffic)
        listeners.forEach { it(snapshot) }
    }
    /**
     * Returns a snapshot copy, oldest event first, that callers can hold after the lock is
     * released.
     */
    fun events(): List<Event> = synchronized(eventLock) { eventHistory.toList() }
    fun clearEvents() {
        val changed = synchronized(eventLock) {
            if (eventHistory.isEmpty()) false else { eventHistory.clear(); true }
        }
        // Listeners are called after the lock is released.
        if (changed) eventListeners.forEach { it() }
    }

    fun recordDiagnostic(
        source: String,
        message: String,
        nowMillis: Long = System.currentTimeMillis()
    ) {
        // For example, " net " becomes "NET", and a blank source becomes "APP". The result is at
        // most 16 characters.
        val safeSource = source.trim().uppercase(Locale.ROOT).take(16).ifBlank { "APP" }
        // Line breaks become spaces, so each stored message is one line of at most 360 characters.
        val safeMessage = message.replace('\r', ' ').replace('\n', ' ').trim().take(360)
        if (safeMessage.isBlank()) return
        val changed = synchronized(eventLock) {
            val previous = eventHistory.peekLast()
            // Avoid flooding the history with identical consecutive diagnostics.
            if (previous?.source == safeSource && previous.message == safeMessage) {
                false
            } else {
                eventHistory.addLast(
                    Event(
                        timestampMillis = nowMillis,
                        status = snapshot.status,
                        message = safeMessage,
                        transport = snapshot.transport,
                        source = safeSource
                    )
                )
                // Once the history holds more than 100 events, the oldest are dropped.
                while (eventHistory.size > MAX_EVENTS) eventHistory.removeFirst()
                true
            }
        }
        if (changed) eventListeners.forEach { it() }
    }
    /**
     * A new listener immediately receives the current Snapshot on the calling thread.
     */
    fun addListener(listener: (Snapshot) -> Unit) { listeners.add(listener); listener(snapshot) }
    fun removeListener(listener: (Snapshot) -> Unit) { listeners.remove(listener) }
    fun addEventListener(listener: () -> Unit) { eventListeners.add(listener) }
    fun removeEventListener(listener: () -> Unit) { eventListeners.remove(listener) }

    private fun appendEventIfChanged(next: Snapshot, nowMillis: Long): Boolean = synchronized(eventLock) {
        val previous = eventHistory.peekLast()
        // Only the last event is compared, whatever its source. If a diagnostic sits in between,
        // an identical STATE update is appended again.
        if (previous?.status == next.status &&
            previous.message == next.message &&
            previous.transport == next.transport
        ) return@synchronized false
        eventHistory.addLast(
            Event(nowMillis, next.status, next.message, next.transport, "STATE")
        )
        while (eventHistory.size > MAX_EVENTS) eventHistory.removeFirst()
        true
    }

    @androidx.annotation.VisibleForTesting
    internal fun resetForTests() {
        // sinceMillis is set to 0 so tests see a fixed start time.
        synchronized(this) { snapshot = Snapshot(Status.DISCONNECTED, sinceMillis = 0) }
        synchronized(eventLock) { eventHistory.clear() }
        listeners.clear()
        eventListeners.clear()
    }
}
