/*
 * Holds one billing meter: usage figures, the exceeded flag, approximate paid cost and unit.
 */
package com.VeldaVan.cpstunnel.vpn

data class AdminBillingMeter(
    val used: Double,
    val freeLimit: Double,
    val remaining: Double,
    val paid: Double,
    val percent: Double,
    val exceeded: Boolean,
    val approxPaidCostRub: Double,
    val unit: String,
)
