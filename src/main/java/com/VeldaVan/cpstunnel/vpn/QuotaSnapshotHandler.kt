/*
 * Lets a component report monthly quota snapshots as a plain function, forwarding each to the
 * service.
 */
package com.VeldaVan.cpstunnel.vpn

/**
 * Passes each quota snapshot to handleQuotaSnapshot on the service.
 */
internal class QuotaSnapshotHandler(private val service: CpsVpnService) : (MonthlyQuotaSnapshot) -> Unit {
    override fun invoke(snapshot: MonthlyQuotaSnapshot) {
        service.handleQuotaSnapshot(snapshot)
    }
}
