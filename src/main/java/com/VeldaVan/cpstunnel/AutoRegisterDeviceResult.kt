/*
 * Registers the device with the service using a payload signed by DeviceIdentity, wrapping the
 * registration result or any thrown failure in a Result.
 */
package com.VeldaVan.cpstunnel

import com.VeldaVan.cpstunnel.device.DeviceIdentity
import com.VeldaVan.cpstunnel.device.DeviceRegistrationClient
import com.VeldaVan.cpstunnel.device.DeviceRegistrationResult

internal fun MainActivity.autoRegisterDeviceResult(): Result<DeviceRegistrationResult> = runCatching {
    val identity = DeviceIdentity(applicationContext)
    val payload = identity.signedRegistration(appVersion)
    // The lambda lets the client get a freshly signed payload rather than reusing the first one.
    DeviceRegistrationClient(settings.serviceUrl).use { client ->
        client.register(payload) { identity.signedRegistration(appVersion) }
    }
}
