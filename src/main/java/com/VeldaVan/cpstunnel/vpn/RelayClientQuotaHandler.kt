package com.VeldaVan.cpstunnel.vpn

/**
 * Passes each quota snapshot to handleQuotaSnapshot on the receiver, which must be a
 * CpsVpnService.
 */
internal class RelayClientQuotaHandler(private val receiver: Any) : (MonthlyQuotaSnapshot) -> Unit {
    override fun invoke(p1: MonthlyQuotaSnapshot) {
        (this.receiver as CpsVpnService).handleQuotaSnapshot(p1)
    }
}
