package com.VeldaVan.cpstunnel.vpn

import java.util.Locale

object AdminBillingUiLogic {

    /**
     * Locale.US keeps '.' as the decimal separator on any device. Negatives show as zero, so -3.5
     * with two decimals prints "0.00".
     */
    private fun format(value: Double, decimals: Int): String =
        String.format(Locale.US, "%.${decimals}f", value.coerceAtLeast(0.0))

    /**
     * Строка для UI тарифа.
     * Пока [AdminBillingMeter.exceeded]=false — «N / free ед · осталось R».
     * После перехода в платное (exceeded=true) — всё использованное, платная часть и примерная стоимость в рублях.
     * [decimals] задаёт точность.
     */
    fun label(meter: AdminBillingMeter, decimals: Int): String =
        if (meter.exceeded) {
            "${format(meter.used, decimals)} ${meter.unit} всего · " +
                "платно ${format(meter.paid, decimals)} ${meter.unit} · " +
                "≈${format(meter.approxPaidCostRub, 2)} ₽"
        } else {
            "${format(meter.used, decimals)} / " +
                "${format(meter.freeLimit, decimals)} ${meter.unit} · " +
                "осталось ${format(meter.remaining, decimals)} ${meter.unit}"
        }
}
