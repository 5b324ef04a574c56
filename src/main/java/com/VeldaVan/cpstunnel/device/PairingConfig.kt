/*
 * Holds a pairing code and a service base address; PairingConfigParser builds it after checking
 * both.
 */
package com.VeldaVan.cpstunnel.device

data class PairingConfig(
    val code: String,
    val serviceUrl: String,
)
