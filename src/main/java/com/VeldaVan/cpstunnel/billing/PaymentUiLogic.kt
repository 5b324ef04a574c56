package com.VeldaVan.cpstunnel.billing

import java.math.BigDecimal
import java.util.Locale

object PaymentUiLogic {
    val PRESET_RUBLES: List<Long> = listOf(100L, 300L, 500L, 1000L)
    private const val MIN_KOPECKS = 10_00L
    private const val MAX_KOPECKS = 100_000_00L

    /** The provider the account marks default, else its first one. */
    fun defaultProvider(providers: List<PaymentProviderOption>): PaymentProviderOption? =
        providers.firstOrNull { it.isDefault } ?: providers.firstOrNull()

    /** Rubles as typed ("150", "99,5", "10.25") to kopecks; null outside 10..100000 ₽ or past 2 decimals. */
    fun amountKopecks(input: String): Long? {
        val text = input.trim().replace(',', '.')
        if (!Regex("^[0-9]{1,6}(\\.[0-9]{1,2})?$").matches(text)) return null
        val kopecks = BigDecimal(text).movePointRight(2).longValueExact()
        return kopecks.takeIf { it in MIN_KOPECKS..MAX_KOPECKS }
    }

    fun formatKopecks(kopecks: Long): String {
        val sign = if (kopecks < 0) "-" else ""
        val abs = kotlin.math.abs(kopecks)
        val rubles = abs / 100
        val rest = abs % 100
        return if (rest == 0L) "$sign$rubles" else sign + rubles + "," + String.format(Locale.ROOT, "%02d", rest)
    }

    fun statusLabel(status: String): String = when (status.lowercase(Locale.ROOT)) {
        "pending", "created", "waiting_for_capture" -> "ожидает оплаты"
        "succeeded", "paid" -> "оплачен"
        "canceled", "cancelled" -> "отменён"
        "failed", "error" -> "ошибка"
        else -> status
    }
}
