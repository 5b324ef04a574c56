/*
 * Immutable carrier usage, limit and cost values; defaults describe an enabled, unused carrier
 * with no limit or remaining count.
 */
package com.VeldaVan.cpstunnel.billing

data class AccountCarrierSnapshot(
    val enabled: Boolean = true,
    val usedBytes: Long = 0,
    val limitBytes: Long? = null,
    val remainingBytes: Long? = null,
    val exhausted: Boolean = false,
    val kopecksPerGiB: Long = 0,
    val estimatedCostKopecks: Long = 0,
    val rateLimitMbps: Int = 0,
)
