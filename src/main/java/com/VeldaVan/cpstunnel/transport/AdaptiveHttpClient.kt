/*
 * Routes connect, push and poll through either a direct or a relay carrier, whichever is current.
 * connect tries direct a bounded number of times and falls back to relay only in AUTO mode when
 * relay is allowed. While on relay, push and poll may probe direct first and switch back to it.
 * During a call, a non-HTTP failure reported to the policy may move traffic to relay and retry
 * once. Every switch goes through switchTo, which cancels the old carrier's calls and bumps a
 * generation counter that stale probe results are checked against.
 */
package com.VeldaVan.cpstunnel.transport

import com.VeldaVan.cpstunnel.config.ConnectionMode
import java.util.concurrent.atomic.AtomicLong

internal class AdaptiveHttpClient(
    private val direct: HttpCarrierClient,
    private val relay: HttpCarrierClient,
    private val mode: ConnectionMode,
    private val policy: RouteSwitchPolicy = RouteSwitchPolicy(),
    private val now: () -> Long = { System.currentTimeMillis() },
    private val onCarrierChanged: (CarrierId) -> Unit = {},
    private val diagnostic: (String) -> Unit = {},
    private val relayFallbackAllowed: () -> Boolean = { true },
    private val startupDirectAttempts: Int = 2,
    private val startupRetryDelay: (Int) -> Unit = { attempt -> Thread.sleep((attempt * 250L).coerceAtMost(600L)) }
) : FunctionsClient {
    // Read without a lock on every call and written only inside synchronized switchTo; starts on
    // relay for RELAY_ONLY, otherwise on direct.
    @Volatile
    private var current: HttpCarrierClient = if (mode == ConnectionMode.RELAY_ONLY) relay else direct
    private val generation = AtomicLong(0)
    val carrierId: CarrierId get() = current.carrierId

    override fun connect(): String {
        if (mode == ConnectionMode.RELAY_ONLY) {
            val ack = relay.connect()
            onCarrierChanged(CarrierId.RELAY)
            return ack
        }
        // Clamped to 1..5, so 0 still makes one attempt; the default 2 waits 250 ms once between
        // tries, and the default delay caps at 600 ms from attempt 3 on.
        val attempts = startupDirectAttempts.coerceIn(1, 5)
        var lastError: Throwable? = null
        repeat(attempts) { index ->
            try {
                val ack = direct.connect()
                policy.observeSuccess(CarrierId.DIRECT)
                onCarrierChanged(CarrierId.DIRECT)
                if (index > 0) diagnostic("Direct подключился с попытки ${index + 1}")
                return ack
            } catch (error: Throwable) {
                lastError = error
                diagnostic("Direct attempt ${index + 1}/$attempts failed: ${error.safeMessage()}")
                if (index + 1 < attempts) startupRetryDelay(index + 1)
            }
        }
        // Reached only after every direct attempt failed; outside AUTO, or when relay is barred,
        // the last direct error is rethrown.
        if (mode != ConnectionMode.AUTO || !relayFallbackAllowed()) {
            diagnostic("Relay не используется: Direct обязателен для текущей сети")
            throw lastError ?: IllegalStateException("Direct недоступен")
        }
        policy.enterRelay(now())
        switchTo(relay, "Direct недоступен после $attempts попыток; включён Relay")
        return relay.connect().also { onCarrierChanged(CarrierId.RELAY) }
    }

    override fun push(sessionId: String, batchId: String, body: ByteArray) {
        // When relay has become barred, force skips the policy and probes direct at once; if
        // direct is not restored, the check below throws instead of using relay.
        maybeRecoverDirect(current.carrierId == CarrierId.RELAY && !relayFallbackAllowed())
        if (current.carrierId == CarrierId.RELAY && !relayFallbackAllowed()) {
            throw IllegalStateException("Relay запрещён для текущей сети, Direct недоступен")
        }
        executeWithFailover { it.push(sessionId, batchId, body) }
    }

    override fun poll(sessionId: String, ack: String?): FunctionsPollResult {
        maybeRecoverDirect(current.carrierId == CarrierId.RELAY && !relayFallbackAllowed())
        if (current.carrierId == CarrierId.RELAY && !relayFallbackAllowed()) {
            throw IllegalStateException("Relay запрещён для текущей сети, Direct недоступен")
        }
        return executeWithFailover { it.poll(sessionId, ack) }
    }

    // Captures current once so success or failure is credited to the carrier that actually ran,
    // even if another thread switches meanwhile.
    private fun <T> executeWithFailover(operation: (HttpCarrierClient) -> T): T {
        val client = current
        return try {
            operation(client).also { policy.observeSuccess(client.carrierId) }
        } catch (error: Throwable) {
            // HTTP errors pass through unreported, so only other failures can lead to a switch.
            if (error is FunctionsHttpException) throw error
            val action = policy.observeFailure(client.carrierId, mode, now())
            if (action != RouteAction.SWITCH_RELAY || !relayFallbackAllowed()) throw error
            switchTo(relay, "Direct нестабилен; маршрут переключён на Relay")
            // Single retry on relay; its failure propagates and its success is not reported to the
            // policy.
            operation(relay)
        }
    }

    private fun maybeRecoverDirect(force: Boolean = false) {
        if (current.carrierId != CarrierId.RELAY || mode != ConnectionMode.AUTO) return
        val action = if (force) RouteAction.PROBE_DIRECT else policy.recoveryAction(
            mode,
            current.carrierId,
            now()
        )
        if (action != RouteAction.PROBE_DIRECT) return
        val recoveryGeneration = generation.get()
        // A probe that throws counts as unhealthy.
        val directHealthy = runCatching { direct.probe() }.getOrDefault(false)
        // Если маршрут сменился во время probe, его результат уже устарел.
        if (generation.get() != recoveryGeneration || current.carrierId != CarrierId.RELAY) return
        if (policy.confirmDirect(directHealthy, now()) == RouteAction.SWITCH_DIRECT) {
            switchTo(
                direct,
                if (force) "Wi‑Fi/Direct доступен; Yandex Relay отключён"
                else "Direct снова доступен; маршрут восстановлен"
            )
        }
    }

    @Synchronized
    private fun switchTo(next: HttpCarrierClient, message: String) {
        // Switching to the carrier already in use does nothing: no cancel, no generation bump and
        // no callback.
        if (current === next) return
        current.cancelActive()
        current = next
        generation.incrementAndGet()
        diagnostic(message)
        onCarrierChanged(next.carrierId)
    }

    // Returns the interface default rather than asking either carrier.
    override val lastEgressNodeId: String
        get() = super.lastEgressNodeId

    override fun disconnect(sessionId: String) {
        // Only the current carrier is told, and any error is dropped.
        runCatching { current.disconnect(sessionId) }
    }

    override fun cancelActive() {
        direct.cancelActive()
        relay.cancelActive()
    }

    override fun close() {
        direct.close()
        relay.close()
    }

    // Flattens newlines and cuts to 140 characters so each diagnostic stays one short line; a null
    // message falls back to the class name.
    private fun Throwable.safeMessage(): String =
        (message ?: javaClass.simpleName).replace('\n', ' ').take(140)
}
