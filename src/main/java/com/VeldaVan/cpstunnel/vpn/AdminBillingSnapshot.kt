/*
 * Holds one period's billing totals, three meters and receipt time; configured, available and
 * error default to a working, error-free state.
 */
package com.VeldaVan.cpstunnel.vpn

data class AdminBillingSnapshot(
    val period: String,
    val syncedAt: String,
    val stale: Boolean,
    val currency: String,
    val actualCost: Double,
    val actualCredit: Double,
    val actualExpense: Double,
    val egress: AdminBillingMeter,
    val functionCalls: AdminBillingMeter,
    val functionGBHours: AdminBillingMeter,
    val receivedAtMillis: Long,
    val configured: Boolean = true,
    val available: Boolean = true,
    val error: String = "",
)
