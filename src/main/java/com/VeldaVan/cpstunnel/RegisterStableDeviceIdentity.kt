package com.VeldaVan.cpstunnel

import com.VeldaVan.cpstunnel.device.DeviceIdentity
import com.VeldaVan.cpstunnel.device.DeviceRegistrationClient
import com.VeldaVan.cpstunnel.device.DeviceRegistrationResult

/**
 * Registers (or refreshes) this install with the current service endpoint.
 *
 * A fresh signed payload is built for the first request and again whenever the client asks for a refresh.
 */
internal suspend fun MainActivity.registerStableDeviceIdentity(): Result<DeviceRegistrationResult> = runCatching {
    val identity = DeviceIdentity(applicationContext)
    val payload = identity.signedRegistration(appVersion)
    // use closes the client even when register throws, and runCatching returns that failure, or
    // any signing failure, as a failed Result.
    DeviceRegistrationClient(settings.serviceUrl).use { client ->
        client.register(payload) { identity.signedRegistration(appVersion) }
    }
}
