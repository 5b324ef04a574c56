/*
 * Holds a billing-server account snapshot, with all money in kopecks, and derives from it the plan
 * type, the wallet rules, the balance warnings and display strings. The plan checks look at
 * billingPlanCode first and fall back to the plan field only when the code is blank. Those checks
 * feed walletRequiredForDirect and walletRequiredForRelay, which in turn drive isExhausted,
 * canPayForRelay and isLow. The direct and relay carrier snapshots default to being built from the
 * flat monthly fields.
 */
package com.VeldaVan.cpstunnel.billing

/**
 * Снимок состояния аккаунта с billing-сервера.
 *
 * Все суммы — в копейках.
 */
data class AccountSnapshot(
    val balanceKopecks: Long,
    val directKopecksPerGiB: Long,
    val relayKopecksPerGiB: Long,
    val lowBalanceKopecks: Long,
    val billingEnforced: Boolean,
    val updatedAt: String,
    val receivedAtMillis: Long,     // когда клиент получил этот снимок
    val cabinetURL: String = "",
    val topUpURL: String = "",
    val directBytesMonth: Long = 0L,
    val relayBytesMonth: Long = 0L,
    val debitedKopecksMonth: Long = 0L,
    val directDebitedKopecksMonth: Long = 0L,
    val relayDebitedKopecksMonth: Long = 0L,
    val providers: List<PaymentProviderOption> = emptyList(),
    val stale: Boolean = false,
    val plan: String = "",
    val accountEmail: String = "",
    val billingPlanCode: String = "",
    val billingPlanName: String = "",
    val billingPlanExpiresAt: String = "",
    val directCarryoverRemainingBytes: Long = 0L,
    val directCarryoverExpiresAt: String = "",
    val deviceId: String = "",
    val accessScope: String = "",
    val registrationRequiredForFullFree: Boolean = false,
    val adminDevice: Boolean = false,
    val directRateLimitMbps: Int = 20,
    val direct: AccountCarrierSnapshot = AccountCarrierSnapshot(
        usedBytes = directBytesMonth,
        kopecksPerGiB = directKopecksPerGiB,
        rateLimitMbps = directRateLimitMbps,
    ),
    val relay: AccountCarrierSnapshot = AccountCarrierSnapshot(
        usedBytes = relayBytesMonth,
        kopecksPerGiB = relayKopecksPerGiB,
    ),
    val deviceCount: Int = 0,
    val deviceLimit: Int = 0,
) {
    // Без кода тарифа решение принимается по полю plan.
    val isFreeBillingPlan: Boolean get() {
        // Example: a blank code with plan "free" gives true, because the plan comparison ignores
        // case.
        return billingPlanCode.equals("free", ignoreCase = true) || (billingPlanCode.isBlank() && plan.equals("FREE", ignoreCase = true))
    }

    val isPaygBillingPlan: Boolean get() {
        return billingPlanCode.equals("payg", ignoreCase = true) || (billingPlanCode.isBlank() && plan.equals("PAID", ignoreCase = true))
    }

    val isUnlimitedBillingPlan: Boolean get() = billingPlanCode.equals("unlimited", ignoreCase = true)

    // A blank code with plan "PAID" needs a wallet here, and so does a "payg" code.
    val walletRequiredForDirect: Boolean get() = isPaygBillingPlan || (billingPlanCode.isBlank() && plan.equals("PAID", ignoreCase = true))

    // Unlike direct, relay also needs a wallet on the "unlimited" plan.
    val walletRequiredForRelay: Boolean get() = isPaygBillingPlan || isUnlimitedBillingPlan || (billingPlanCode.isBlank() && plan.equals("PAID", ignoreCase = true))

    val hasDirectCarryover: Boolean get() = isPaygBillingPlan && directCarryoverRemainingBytes > 0L && directCarryoverExpiresAt.isNotBlank()

    // A null remainingBytes counts as zero, so it gives no allowance; free plans never count as
    // having one.
    val hasDirectIncludedAllowance: Boolean
        get() = !isFreeBillingPlan && (direct.remainingBytes ?: 0L) > 0L

    val hasRelayIncludedAllowance: Boolean
        get() = !isFreeBillingPlan && (relay.remainingBytes ?: 0L) > 0L

    // This is true only when all five conditions hold. Example: enforced billing, payg, balance 0,
    // no carryover and no direct allowance give true, but any remaining direct bytes make it
    // false.
    val isExhausted: Boolean get() = billingEnforced && walletRequiredForDirect && balanceKopecks <= 0L && !hasDirectCarryover && !hasDirectIncludedAllowance
    // Each clause alone allows relay, so a free plan (which needs no relay wallet) or an
    // unenforced billing setup passes even with a zero balance.
    val canPayForRelay: Boolean get() = !billingEnforced || !walletRequiredForRelay || balanceKopecks > 0L || hasRelayIncludedAllowance
    // This does not check billingEnforced. Example: payg with balance 5000 and a threshold of
    // 10000 gives true.
    val isLow: Boolean get() = walletRequiredForDirect && !hasDirectCarryover && balanceKopecks < lowBalanceKopecks

    // "YYYY-MM-DD[T ]..." -> "DD.MM.YYYY"; иначе строка как есть.
    fun directCarryoverExpiryLabel(): String {
        // Anything after a 'T' or a space is cut off first. A value without exactly two dashes
        // splits into a part count other than three, so the raw string is returned.
        val date = directCarryoverExpiresAt.substringBefore('T').substringBefore(' ')
        val parts = date.split('-')
        return if (parts.size == 3) "${parts[2]}.${parts[1]}.${parts[0]}" else directCarryoverExpiresAt
    }

    fun billingPlanLabel(): String {
        if (billingPlanName.isNotBlank()) return billingPlanName
        return when {
            isFreeBillingPlan -> "Free"
            isPaygBillingPlan -> "По трафику"
            isUnlimitedBillingPlan -> "Безлимит"
            else -> plan.ifBlank { "TunFox" }
        }
    }

    // Negative counters are clamped, so -1 and 500 add up to 500.
    val totalBytesMonth: Long get() =
        directBytesMonth.coerceAtLeast(0L) + relayBytesMonth.coerceAtLeast(0L)

    // Транспорты YANDEX/RELAY тарифицируются по цене relay.
    fun priceFor(transport: String): Long = when {
        // The match is a case-insensitive substring test, so "relay-tcp" gets the relay price, and
        // any other name, even an empty one, gets the direct price.
        transport.uppercase().contains("YANDEX") ||
            transport.uppercase().contains("RELAY") -> relayKopecksPerGiB
        else -> directKopecksPerGiB
    }

    // Kopecks are formatted by PaymentUiLogic, and then a ruble sign is added.
    fun balanceText(): String = "${PaymentUiLogic.formatKopecks(balanceKopecks)} ₽"
    fun priceText(transport: String): String = "${PaymentUiLogic.formatKopecks(priceFor(transport))} ₽/ГБ"
    fun debitedMonthText(): String = "${PaymentUiLogic.formatKopecks(debitedKopecksMonth)} ₽"
}
