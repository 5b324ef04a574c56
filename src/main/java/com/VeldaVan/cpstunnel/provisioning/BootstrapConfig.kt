/*
 * Connection bootstrap data; fallbackTransportUrl is null when no fallback is given.
 */
package com.VeldaVan.cpstunnel.provisioning

data class BootstrapConfig(
    val serviceUrl: String,
    val token: String,
    val fallbackTransportUrl: String?
)
