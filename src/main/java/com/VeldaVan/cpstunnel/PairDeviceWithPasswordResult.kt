/*
 * Pairs this device by email and password: the service first issues a pairing code for the relay,
 * and that code then registers the signed device identity.
 */
package com.VeldaVan.cpstunnel

import com.VeldaVan.cpstunnel.device.DeviceIdentity
import com.VeldaVan.cpstunnel.device.DevicePairingClient
import com.VeldaVan.cpstunnel.device.DeviceRegistrationResult

internal suspend fun MainActivity.pairDeviceWithPasswordResult(
    service: String,
    email: String,
    password: String,
    relay: String,
): Result<DeviceRegistrationResult> = runCatching {
    DevicePairingClient(service).use { client ->
        val code = client.pairingCodeWithPassword(email, password, relay)
        // Signing runs only after a code is obtained, so a rejected login throws before any
        // registration is built.
        val registration = DeviceIdentity(applicationContext).signedRegistration(appVersion)
        client.pair(registration, code.code)
    }
}
