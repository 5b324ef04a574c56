/*
 * Chooses at most one quota threshold to notify: the highest reached one not yet notified.
 */
package com.VeldaVan.cpstunnel.vpn

object QuotaThresholdPolicy {
    val THRESHOLDS: List<Int> = listOf(80, 95, 100)

    fun pending(snapshot: MonthlyQuotaSnapshot, alreadyNotified: Set<Int>): List<Int> {
        val percent = snapshot.effectivePercent() ?: return emptyList()
        // At 97 percent with 95 already notified, this returns [80].
        return THRESHOLDS
            .asReversed()
            .firstOrNull { threshold ->
                percent >= threshold && threshold !in alreadyNotified
            }
            ?.let(::listOf) ?: emptyList()
    }
}
