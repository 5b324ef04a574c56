/*
 * Holds one parsed monthly usage reading. Exhaustion and percent exist only when a limit is set.
 */
package com.VeldaVan.cpstunnel.vpn

data class MonthlyQuotaSnapshot(
    val period: String,
    val usedBytes: Long,
    val uploadBytes: Long,
    val downloadBytes: Long,
    val limitBytes: Long?,
    val remainingBytes: Long?,
    val percent: Double?,
    val serverAsOf: String?,
    val receivedAtMillis: Long,
) {
    val exhausted: Boolean
        get() {
            val limit = limitBytes ?: return false
            // A server-reported remaining of zero marks the quota exhausted even when used is
            // below the limit.
            return usedBytes >= limit || remainingBytes == 0L
        }

    fun effectivePercent(): Double? {
        val limit = limitBytes ?: return null
        // A non-positive limit counts as full. Otherwise the stored percent or used/limit*100 is
        // used, clamped to 0..100.
        if (limit <= 0L) return 100.0
        return (percent ?: usedBytes * 100.0 / limit).coerceIn(0.0, 100.0)
    }
}
