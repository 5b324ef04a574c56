/*
 * Pairing code with its lifetime in seconds, zero when the server omits it.
 */
package com.VeldaVan.cpstunnel.device

data class DevicePairingCodeResult(
    val code: String,
    val expiresInSeconds: Long,
)
