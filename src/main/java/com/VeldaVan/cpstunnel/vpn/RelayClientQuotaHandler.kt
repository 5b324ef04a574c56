package com.VeldaVan.cpstunnel.vpn

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Passes each quota snapshot to handleQuotaSnapshot on the receiver, which must be a
 * CpsVpnService.
 */
internal class RelayClientQuotaHandler(receiver: Any) :
    FunctionReferenceImpl(1, receiver, CpsVpnService::class.java, "handleQuotaSnapshot", "handleQuotaSnapshot(Lcom/VeldaVan/cpstunnel/vpn/MonthlyQuotaSnapshot;)V", 0), (MonthlyQuotaSnapshot) -> Unit {
    override fun invoke(p1: MonthlyQuotaSnapshot) {
        (this.receiver as CpsVpnService).handleQuotaSnapshot(p1)
    }
}
