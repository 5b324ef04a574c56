/*
 * Decides from an account snapshot whether the Direct carrier (HYSTERIA) or the Relay carrier
 * (YANDEX) may be used, and turns each refusal into user text. evaluateForMode resolves the
 * connection mode and calls evaluate once or twice. evaluate dispatches to evaluateDirect or
 * evaluateRelay, and both share quotaExhausted and the denied builder. The resulting denial feeds
 * the should* predicates, which decide whether to keep a session or retry startup, and message,
 * which gives the text to show. isFresh and accountRefreshIntervalMs bound how old a snapshot may
 * be and how often it is refreshed.
 */
package com.VeldaVan.cpstunnel.vpn

import com.VeldaVan.cpstunnel.billing.AccountCarrierSnapshot
import com.VeldaVan.cpstunnel.billing.AccountSnapshot
import com.VeldaVan.cpstunnel.config.ConnectionMode
import com.VeldaVan.cpstunnel.config.RelayFeature

/**
 * Account entitlement gate for the Direct and Relay carriers.
 */
internal object CarrierAccessPolicy {
    /**
     * Default maximum age for isFresh. The comparison is strict, so a snapshot received 1_000 ms
     * ago with now at 31_000 ms is exactly 30_000 ms old and is not fresh. A receivedAtMillis in
     * the future counts as age 0.
     */
    const val MAX_CACHED_ACCOUNT_AGE_MS: Long = 30_000L
    const val WATCHDOG_INTERVAL_MS: Long = 10_000L
    const val RELAY_WATCHDOG_INTERVAL_MS: Long = 30_000L

    /**
     * Only an active YANDEX carrier gets the 30 s interval. HYSTERIA or no active carrier (null)
     * gets 10 s.
     */
    fun accountRefreshIntervalMs(activeCarrier: VpnCarrier?): Long =
        if (activeCarrier == VpnCarrier.YANDEX) {
            RELAY_WATCHDOG_INTERVAL_MS
        } else {
            WATCHDOG_INTERVAL_MS
        }

    /**
     * True for a snapshot that is not stale, has been received, and is younger than [maxAgeMillis].
     */
    fun isFresh(
        account: AccountSnapshot?,
        nowMillis: Long,
        maxAgeMillis: Long = MAX_CACHED_ACCOUNT_AGE_MS,
    ): Boolean =
        account != null &&
            !account.stale &&
            account.receivedAtMillis > 0L &&
            (nowMillis - account.receivedAtMillis).coerceAtLeast(0L) < maxAgeMillis

    /**
     * A null snapshot is the only case decided here. Unlike evaluateForMode, this does not check
     * receivedAtMillis, so a never-received snapshot is judged on its carrier fields alone.
     */
    fun evaluate(
        account: AccountSnapshot?,
        carrier: VpnCarrier,
    ): CarrierAccessDecision {
        if (account == null) {
            return denied(CarrierAccessDenial.ACCOUNT_UNAVAILABLE)
        }
        // HYSTERIA is judged by the Direct rules against account.direct, and YANDEX by the Relay
        // rules against account.relay. The when is exhaustive, so any new carrier must be added
        // here.
        return when (carrier) {
            VpnCarrier.HYSTERIA -> evaluateDirect(account, account.direct)
            VpnCarrier.YANDEX -> evaluateRelay(account, account.relay)
        }
    }

    /**
     * The mode passes through RelayFeature.effectiveMode before carriers are chosen, so the
     * decision follows the effective mode rather than the raw argument.
     */
    fun evaluateForMode(
        account: AccountSnapshot?,
        mode: ConnectionMode,
    ): CarrierAccessDecision {
        // A missing or never-received snapshot denies access.
        if (account == null || account.receivedAtMillis <= 0L) {
            return denied(CarrierAccessDenial.ACCOUNT_UNAVAILABLE)
        }
        return when (RelayFeature.effectiveMode(mode)) {
            ConnectionMode.DIRECT_ONLY -> evaluate(account, VpnCarrier.HYSTERIA)
            ConnectionMode.RELAY_ONLY -> evaluate(account, VpnCarrier.YANDEX)
            // AUTO tries Direct first and falls back to Relay. If both are denied it returns
            // Direct's denial. Example: Direct quota exhausted and Relay disabled gives
            // DIRECT_QUOTA_EXHAUSTED with offerTopUp true.
            ConnectionMode.AUTO -> {
                val direct = evaluate(account, VpnCarrier.HYSTERIA)
                if (direct.allowed) {
                    direct
                } else {
                    val relay = evaluate(account, VpnCarrier.YANDEX)
                    if (relay.allowed) relay else direct
                }
            }
        }
    }

    /**
     * Whether the cached snapshot permits reconnecting in the selected mode.
     */
    fun canUseCachedAccountForReconnect(
        account: AccountSnapshot?,
        mode: ConnectionMode,
    ): Boolean = evaluateForMode(account, mode).allowed

    /**
     * Decides whether an account refresh failure may keep the current carrier: only an unavailable
     * or stale account does.
     */
    fun shouldKeepActiveSessionOnRefreshFailure(denial: CarrierAccessDenial): Boolean =
        denial == CarrierAccessDenial.ACCOUNT_UNAVAILABLE ||
            denial == CarrierAccessDenial.ACCOUNT_STALE

    /**
     * Accepts the same two account-data denials as shouldKeepActiveSessionOnRefreshFailure. Every
     * carrier, quota, balance or revocation denial returns false.
     */
    fun shouldRetryStartupAfterAccessFailure(denial: CarrierAccessDenial): Boolean =
        denial == CarrierAccessDenial.ACCOUNT_UNAVAILABLE ||
            denial == CarrierAccessDenial.ACCOUNT_STALE

    /**
     * carrier only changes the INSUFFICIENT_BALANCE text: HYSTERIA has its own wording, while
     * YANDEX and null share one. offerTopUp only changes the two quota texts, and the evaluators
     * always produce those denials with offerTopUp true.
     */
    fun message(
        reason: CarrierAccessDenial,
        carrier: VpnCarrier? = null,
        offerTopUp: Boolean = false,
    ): String =
        when (reason) {
            CarrierAccessDenial.DIRECT_DISABLED ->
                "Обычное подключение Direct сейчас отключено сервером"
            CarrierAccessDenial.DIRECT_QUOTA_EXHAUSTED ->
                if (offerTopUp) {
                    "Лимит Direct закончился — пополните баланс, чтобы продолжить по тарифу"
                } else {
                    "Лимит Direct закончился"
                }
            CarrierAccessDenial.RELAY_DISABLED ->
                "Этот режим подключения сейчас недоступен"
            CarrierAccessDenial.RELAY_QUOTA_EXHAUSTED ->
                if (offerTopUp) {
                    "Лимит подключения закончился — пополните баланс, чтобы продолжить по тарифу"
                } else {
                    "Лимит подключения закончился"
                }
            CarrierAccessDenial.INSUFFICIENT_BALANCE ->
                when (carrier) {
                    VpnCarrier.HYSTERIA -> "Недостаточно средств для VPN — пополните баланс"
                    VpnCarrier.YANDEX -> "Недостаточно средств для подключения — пополните баланс"
                    null -> "Недостаточно средств для подключения — пополните баланс"
                }
            CarrierAccessDenial.ACCOUNT_UNAVAILABLE ->
                "Не удалось обновить данные доступа — повторяю автоматически"
            CarrierAccessDenial.ACCOUNT_STALE ->
                "Данные доступа временно не обновились — повторяю автоматически"
            CarrierAccessDenial.ACCESS_REVOKED ->
                "Доступ к VPN отклонён сервером"
        }

    /**
     * Keeps the running carrier when a different candidate carrier is denied.
     */
    fun keepCurrentCarrierOnDeniedCandidate(
        activeCarrier: VpnCarrier?,
        deniedCandidate: VpnCarrier,
    ): Boolean = activeCarrier != null && activeCarrier != deniedCandidate

    /**
     * Checks run in a fixed order and the first failure wins: disabled, then free-plan quota, then
     * balance. A disabled carrier is never offered a top-up.
     */
    private fun evaluateDirect(
        account: AccountSnapshot,
        direct: AccountCarrierSnapshot,
    ): CarrierAccessDecision {
        if (!direct.enabled) {
            return denied(CarrierAccessDenial.DIRECT_DISABLED)
        }
        if (account.isFreeBillingPlan && quotaExhausted(direct)) {
            return denied(CarrierAccessDenial.DIRECT_QUOTA_EXHAUSTED, offerTopUp = true)
        }
        // A zero or negative balance denies Direct only when billing is enforced and the wallet is
        // required for Direct. hasDirectCarryover exempts it, so balanceKopecks 0 with carryover
        // still allows Direct.
        if (account.billingEnforced && account.walletRequiredForDirect &&
            account.balanceKopecks <= 0L && !account.hasDirectCarryover
        ) {
            return denied(CarrierAccessDenial.INSUFFICIENT_BALANCE, offerTopUp = true)
        }
        return CarrierAccessDecision(allowed = true)
    }

    /**
     * Relay has its own allowance; Direct carryover does not apply to it.
     */
    private fun evaluateRelay(
        account: AccountSnapshot,
        relay: AccountCarrierSnapshot,
    ): CarrierAccessDecision {
        // Uses the same order as evaluateDirect, so a disabled relay reports RELAY_DISABLED even
        // when its quota is also used up.
        if (!relay.enabled) {
            return denied(CarrierAccessDenial.RELAY_DISABLED)
        }
        if (account.isFreeBillingPlan && quotaExhausted(relay)) {
            return denied(CarrierAccessDenial.RELAY_QUOTA_EXHAUSTED, offerTopUp = true)
        }
        // There is no carryover check here. With billing enforced and the wallet required, any
        // balance at or below zero denies Relay.
        if (account.billingEnforced && account.walletRequiredForRelay &&
            account.balanceKopecks <= 0L
        ) {
            return denied(CarrierAccessDenial.INSUFFICIENT_BALANCE, offerTopUp = true)
        }
        return CarrierAccessDecision(allowed = true)
    }

    /**
     * The server's exhausted flag wins outright. A null limitBytes applies no byte limit.
     */
    private fun quotaExhausted(carrier: AccountCarrierSnapshot): Boolean {
        if (carrier.exhausted) {
            return true
        }
        val limitBytes = carrier.limitBytes
        if (limitBytes != null) {
            // Prefer the server's remaining count; otherwise derive it from the limit.
            val remaining = carrier.remainingBytes ?: (limitBytes - carrier.usedBytes)
            // Example: limit 1000, used 1000 and remaining null gives 0, which counts as
            // exhausted. If the server sends remainingBytes 50, the quota stays open even when
            // usedBytes exceeds the limit.
            if (remaining <= 0L) {
                return true
            }
        }
        return false
    }

    /**
     * offerTopUp defaults to false, so only quota and balance denials carry a top-up offer.
     */
    private fun denied(
        denial: CarrierAccessDenial,
        offerTopUp: Boolean = false,
    ): CarrierAccessDecision =
        CarrierAccessDecision(allowed = false, denial = denial, offerTopUp = offerTopUp)
}
