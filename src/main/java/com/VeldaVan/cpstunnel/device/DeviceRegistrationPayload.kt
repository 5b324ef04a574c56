/*
 * Holds the fields a device signs and sends when registering, builds the newline-joined text to
 * sign, and returns signed copies.
 */
package com.VeldaVan.cpstunnel.device

data class DeviceRegistrationPayload(
    val installationId: String,
    val publicKeySpki: String,
    val nonce: String,
    val timestampUnix: Long,
    val platform: String,
    val deviceModel: String,
    val osVersion: String,
    val appVersion: String,
    val androidId: String,
    val schema: Int = 2,
    val signature: String = ""
) {
    fun canonicalText(): String {
        check(schema == 2) { "Unsupported device registration schema: $schema" }
        // Schema and signature are excluded; installation id and platform are lowercased, so "ABC
        // " becomes "abc".
        return listOf(
            "cpstunnel-device-register-v2",
            installationId.trim().lowercase(),
            publicKeySpki.trim(),
            nonce.trim(),
            timestampUnix.toString(),
            platform.trim().lowercase(),
            deviceModel.trim(),
            osVersion.trim(),
            appVersion.trim(),
            androidId.trim()
        ).joinToString("\n")
    }

    /**
     * Returns a copy, so this instance keeps its old signature.
     */
    fun withSignature(value: String) = copy(signature = value.trim())
}
