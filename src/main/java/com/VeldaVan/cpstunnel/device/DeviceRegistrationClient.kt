/*
 * Registers a device by POSTing its payload as JSON and turning the JSON reply into a
 * DeviceRegistrationResult. register calls execute against the configured service and, only on a
 * network IOException, retries once through a fixed relay function URL with a payload from the
 * supplied factory. execute checks the HTTP status, parses the body and requires a non-blank
 * vpn_token. close cancels the client's calls.
 */
package com.VeldaVan.cpstunnel.device

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

class DeviceRegistrationClient(
    private val serviceUrl: String = DEFAULT_SERVICE_URL,
    private val http: OkHttpClient = defaultClient()
) : AutoCloseable {

    /**
     * The factory is invoked only if the primary call fails with a network error, so the relay
     * payload is built just for that attempt.
     */
    fun register(
        payload: DeviceRegistrationPayload,
        relayPayloadFactory: () -> DeviceRegistrationPayload
    ): DeviceRegistrationResult {
        val primaryBody = payload.toRequestBody()
        val primaryEndpoint = serviceUrl.trimEnd('/') + "/api/v3/device/register"
        return try {
            execute(primaryEndpoint, primaryBody)
        } catch (primaryError: RegistrationResponseException) {
            // RegistrationResponseException extends IOException, so this catch must stay first or
            // a rejected or malformed reply would also trigger the relay retry.
            throw primaryError
        } catch (primaryError: IOException) {
            // The primary service is unreachable: retry through the relay function with a fresh payload
            val relayBody = relayPayloadFactory().toRequestBody()
            try {
                execute(DIRECT_RELAY_FUNCTION, relayBody)
            } catch (relayError: Throwable) {
                // The caller sees the relay failure, with the primary failure attached as
                // suppressed.
                relayError.addSuppressed(primaryError)
                throw relayError
            }
        }
    }

    /**
     * Serializes all eleven fields, including the signature, under snake_case keys.
     */
    private fun DeviceRegistrationPayload.toRequestBody() = JSONObject()
        .put("schema", schema)
        .put("installation_id", installationId)
        .put("public_key_spki", publicKeySpki)
        .put("nonce", nonce)
        .put("timestamp_unix", timestampUnix)
        .put("signature", signature)
        .put("platform", platform)
        .put("device_model", deviceModel)
        .put("os_version", osVersion)
        .put("app_version", appVersion)
        .put("android_id", androidId)
        .toString()
        .toRequestBody(JSON_MEDIA_TYPE)

    private fun execute(url: String, requestBody: RequestBody): DeviceRegistrationResult {
        val request = Request.Builder()
            .url(url)
            .header("Cache-Control", "no-store")
            .post(requestBody)
            .build()

        http.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // Any non-2xx status becomes a RegistrationResponseException, which register
                // rethrows without trying the relay.
                throw RegistrationResponseException("Сервер не смог настроить устройство. Попробуйте позже.")
            }
            val json = try {
                JSONObject(body)
            } catch (error: Throwable) {
                throw RegistrationResponseException("Сервер вернул некорректный ответ регистрации", error)
            }
            val token = json.optString("vpn_token", "").trim()
            if (token.isBlank()) {
                throw RegistrationResponseException("Сервер не выдал доступ для устройства")
            }
            val deviceId = json.optString("device_id", "")
            val returnedServiceUrl = json.optString("service_url", serviceUrl).trim().trimEnd('/')
            val functionUrl = json.optString("yandex_function_url", "").trim()
            val hysteriaServer = json.optString("hysteria_server", "").trim()
            val hysteriaSni = json.optString("hysteria_sni", "").trim()
            // Null when the key is absent or JSON null, keeping "not given" distinct from 0.
            val directLimitBytes = if (json.has("direct_limit_bytes") && !json.isNull("direct_limit_bytes")) {
                json.optLong("direct_limit_bytes")
            } else {
                null
            }
            val relayLimitBytes = if (json.has("relay_limit_bytes") && !json.isNull("relay_limit_bytes")) {
                json.optLong("relay_limit_bytes")
            } else {
                null
            }
            // Defaults to 20; a negative value such as -5 is clamped to 0.
            val directRateLimitMbps = json.optInt("direct_rate_limit_mbps", 20).coerceAtLeast(0)
            val accessScope = json.optString("access_scope", "").trim()
            val directUsedBytes = json.optLong("direct_used_bytes", 0L).coerceAtLeast(0L)
            // Null when absent, but a present negative value is clamped, so -10 becomes 0.
            val directRemainingBytes = if (json.has("direct_remaining_bytes") && !json.isNull("direct_remaining_bytes")) {
                json.optLong("direct_remaining_bytes").coerceAtLeast(0L)
            } else {
                null
            }
            val relayAllowed = json.optBoolean("relay_allowed", false)
            val fullLimitRequiresRegistration = json.optBoolean("registration_required_for_full_free", false)
            return DeviceRegistrationResult(
                deviceId,
                token,
                returnedServiceUrl,
                functionUrl,
                hysteriaServer,
                hysteriaSni,
                directLimitBytes,
                relayLimitBytes,
                directRateLimitMbps,
                accessScope,
                directUsedBytes,
                directRemainingBytes,
                relayAllowed,
                fullLimitRequiresRegistration
            )
        }
    }

    /**
     * Cancels every queued and running call on this client's dispatcher.
     */
    override fun close() {
        http.dispatcher.cancelAll()
    }

    companion object {
        private const val DEFAULT_SERVICE_URL = "https://api.tunnel-service.example"

        private const val DIRECT_RELAY_FUNCTION =
            "https://functions.yandexcloud.net/YANDEX_FUNCTION_ID?op=device-register"

        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

        /**
         * callTimeout caps each call at 12 seconds, so a register that falls back to the relay can
         * take about 24 seconds.
         */
        private fun defaultClient() = OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .writeTimeout(8, TimeUnit.SECONDS)
            .callTimeout(12, TimeUnit.SECONDS)
            .build()
    }

    private class RegistrationResponseException(
        message: String,
        cause: Throwable? = null
    ) : IOException(message, cause)
}
