/*
 * Pairs this device from a pairing config: builds a registration signed with the app version,
 * sends it with the config's code and wraps any failure in a Result.
 */
package com.VeldaVan.cpstunnel

import com.VeldaVan.cpstunnel.device.DeviceIdentity
import com.VeldaVan.cpstunnel.device.DevicePairingClient
import com.VeldaVan.cpstunnel.device.DeviceRegistrationResult
import com.VeldaVan.cpstunnel.device.PairingConfig

internal suspend fun MainActivity.pairDeviceResult(
    config: PairingConfig,
): Result<DeviceRegistrationResult> = runCatching {
    val registration = DeviceIdentity(applicationContext).signedRegistration(appVersion)
    // use closes the pairing client even when pair throws.
    DevicePairingClient(config.serviceUrl).use { it.pair(registration, config.code) }
}
