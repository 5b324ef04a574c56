/*
 * Carries the result of a device registration: identifiers, token and endpoints, byte and rate
 * limits, usage, and access flags; the nullable limits and remaining bytes may be absent.
 */
package com.VeldaVan.cpstunnel.device

data class DeviceRegistrationResult(
    val deviceId: String,
    val vpnToken: String,
    val serviceUrl: String,
    val yandexFunctionUrl: String,
    val hysteriaServer: String,
    val hysteriaSni: String,
    val directLimitBytes: Long?,
    val relayLimitBytes: Long?,
    val directRateLimitMbps: Int,
    val accessScope: String,
    val directUsedBytes: Long,
    val directRemainingBytes: Long?,
    val relayAllowed: Boolean,
    val registrationRequiredForFullFree: Boolean,
)
