package com.VeldaVan.cpstunnel.transport

/**
 * A FunctionsClient bound to one carrier, with a reachability probe.
 */
internal interface HttpCarrierClient : FunctionsClient {
    val carrierId: CarrierId

    fun probe(): Boolean
}
