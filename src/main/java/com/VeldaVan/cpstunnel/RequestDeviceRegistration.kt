package com.VeldaVan.cpstunnel

import com.VeldaVan.cpstunnel.config.ClientDefaults
import com.VeldaVan.cpstunnel.device.DeviceIdentity
import com.VeldaVan.cpstunnel.device.DeviceRegistrationClient
import com.VeldaVan.cpstunnel.device.DeviceRegistrationResult

/** Registers this install with the given service, falling back to the default endpoint when it is blank. */
internal suspend fun MainActivity.requestDeviceRegistration(serviceUrl: String): Result<DeviceRegistrationResult> = runCatching {
    val identity = DeviceIdentity(applicationContext)
    val payload = identity.signedRegistration(appVersion)
    // Whitespace-only URLs also count as blank. use closes the client even when register throws,
    // and runCatching reports that as a failure.
    DeviceRegistrationClient(serviceUrl.ifBlank { ClientDefaults.DEFAULT_SERVICE_URL })
        .use { client -> client.register(payload) { identity.signedRegistration(appVersion) } }
}
