/*
 * Requests a pairing code with email and password, pairs a signed device registration using that
 * code, and unlinks an account by its VPN token, each as a blocking POST over OkHttp. Each public
 * call first hits a path under serviceUrl. Only when that fails with a connect, unknown-host or
 * no-route error does it retry once through a relay function URL with an op query parameter; other
 * errors propagate unchanged. Non-2xx replies become DevicePairingHttpException carrying the
 * status and at most 240 characters of body.
 */
package com.VeldaVan.cpstunnel.device

import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

class DevicePairingClient(
    private val serviceUrl: String = "https://api.service.example",
    private val http: OkHttpClient = defaultClient(),
) : AutoCloseable {
    /**
     * The email is trimmed but the password is sent exactly as given.
     */
    fun pairingCodeWithPassword(
        email: String,
        password: String,
        functionUrl: String = "",
    ): DevicePairingCodeResult {
        val body = JSONObject()
            .put("email", email.trim())
            .put("password", password)
            .toString()
            .toRequestBody(JSON)
        // trimEnd drops trailing slashes, so a serviceUrl ending in "/" still gives a single slash
        // before api.
        val directUrl = "${serviceUrl.trimEnd('/')}/api/v3/device/pairing-code/password"
        // The relay is tried only for the three connection-level exception types and a non-blank
        // functionUrl; otherwise the first failure is rethrown as is.
        return runCatching { executePairingCode(directUrl, body) }.getOrElse { error ->
            if (!isSafeRelayFallbackFailure(error) || functionUrl.isBlank()) throw error
            // Picks the separator from the existing query: a functionUrl of x?id=1 becomes
            // x?id=1&op=device-pairing-code-password, and plain x becomes
            // x?op=device-pairing-code-password.
            val separator = if ('?' in functionUrl) "&" else "?"
            val fallbackUrl = "${functionUrl.trim()}${separator}op=device-pairing-code-password"
            runCatching { executePairingCode(fallbackUrl, body) }.getOrElse { fallbackError ->
                fallbackError.addSuppressed(error)
                throw fallbackError
            }
        }
    }

    fun unlinkAccount(vpnToken: String, functionUrl: String = "") {
        // The unlink request has an empty body; the token travels only in the X-CPS-Token header.
        val body = byteArrayOf().toRequestBody(OCTET_STREAM)
        val directUrl = "${serviceUrl.trimEnd('/')}/api/v3/device/unlink-account"
        // Same direct-then-relay order as pairingCodeWithPassword, with op=device-unlink-account
        // on the relay.
        runCatching { executeUnlink(directUrl, vpnToken, body) }.getOrElse { error ->
            if (!isSafeRelayFallbackFailure(error) || functionUrl.isBlank()) throw error
            val separator = if ('?' in functionUrl) "&" else "?"
            val fallbackUrl = "${functionUrl.trim()}${separator}op=device-unlink-account"
            runCatching { executeUnlink(fallbackUrl, vpnToken, body) }.getOrElse { fallbackError ->
                fallbackError.addSuppressed(error)
                throw fallbackError
            }
        }
    }

    /**
     * Sends every payload field plus the trimmed pairing code as one JSON object; execute parses
     * the reply.
     */
    fun pair(payload: DeviceRegistrationPayload, pairingCode: String): DeviceRegistrationResult {
        val body = JSONObject()
            .put("schema", payload.schema)
            .put("installation_id", payload.installationId)
            .put("public_key_spki", payload.publicKeySpki)
            .put("nonce", payload.nonce)
            .put("timestamp_unix", payload.timestampUnix)
            .put("signature", payload.signature)
            .put("platform", payload.platform)
            .put("device_model", payload.deviceModel)
            .put("os_version", payload.osVersion)
            .put("app_version", payload.appVersion)
            .put("android_id", payload.androidId)
            .put("pairing_code", pairingCode.trim())
            .toString()
            .toRequestBody(JSON)
        val directUrl = "${serviceUrl.trimEnd('/')}/api/v3/device/pair"
        return runCatching { execute(directUrl, body) }.getOrElse { error ->
            if (!isSafeRelayFallbackFailure(error)) throw error
            runCatching {
                execute("https://functions.yandexcloud.net/FUNCTION_ID?op=device-pair", body)
            }.getOrElse { fallbackError ->
                fallbackError.addSuppressed(error)
                throw fallbackError
            }
        }
    }

    private fun executePairingCode(url: String, body: RequestBody): DevicePairingCodeResult {
        val request = Request.Builder()
            .url(url)
            .header("Cache-Control", "no-store")
            .post(body)
            .build()
        // use closes the response on every exit, including the throws below; the body is read once
        // because both branches need it.
        http.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw DevicePairingHttpException(
                    response.code,
                    text.trim().ifBlank { "Не удалось войти в аккаунт" }.take(240),
                )
            }
            // A 2xx reply that is not valid JSON makes JSONObject throw JSONException, which is
            // never relay-retried.
            val json = JSONObject(text)
            val code = json.optString("pairing_code", "").trim()
            if (code.isBlank()) throw IOException("Сервер не выдал код привязки")
            // A missing or negative expires_in_seconds becomes 0.
            return DevicePairingCodeResult(code, json.optLong("expires_in_seconds", 0L).coerceAtLeast(0L))
        }
    }

    private fun executeUnlink(url: String, vpnToken: String, body: RequestBody) {
        val request = Request.Builder()
            .url(url)
            .header("Cache-Control", "no-store")
            .header("X-CPS-Token", vpnToken.trim())
            .post(body)
            .build()
        http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                // The body is read only on failure; a success body is discarded when use closes
                // the response.
                val text = response.body?.string().orEmpty()
                throw DevicePairingHttpException(
                    response.code,
                    text.trim().ifBlank { "Не удалось отвязать устройство" }.take(240),
                )
            }
        }
    }

    private fun execute(url: String, body: RequestBody): DeviceRegistrationResult {
        val request = Request.Builder()
            .url(url)
            .header("Cache-Control", "no-store")
            .post(body)
            .build()
        http.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw DevicePairingHttpException(
                    response.code,
                    text.trim().ifBlank { "Не удалось добавить устройство" }.take(240),
                )
            }
            val json = JSONObject(text)
            // vpn_token is the only required field; every other field below falls back to a
            // default.
            val token = json.optString("vpn_token", "").trim()
            if (token.isBlank()) {
                throw IOException("Сервер не выдал доступ для устройства")
            }
            // service_url defaults to this client's own serviceUrl. Byte limits are null when the
            // key is absent or JSON null, so null means the server gave no value, not zero.
            return DeviceRegistrationResult(
                deviceId = json.optString("device_id", ""),
                vpnToken = token,
                serviceUrl = json.optString("service_url", serviceUrl).trim().trimEnd('/'),
                yandexFunctionUrl = json.optString("yandex_function_url", "").trim(),
                hysteriaServer = json.optString("hysteria_server", "").trim(),
                hysteriaSni = json.optString("hysteria_sni", "").trim(),
                directLimitBytes = if (json.has("direct_limit_bytes") && !json.isNull("direct_limit_bytes")) {
                    json.optLong("direct_limit_bytes")
                } else {
                    null
                },
                relayLimitBytes = if (json.has("relay_limit_bytes") && !json.isNull("relay_limit_bytes")) {
                    json.optLong("relay_limit_bytes")
                } else {
                    null
                },
                directRateLimitMbps = json.optInt("direct_rate_limit_mbps", 20).coerceAtLeast(0),
                accessScope = json.optString("access_scope", "").trim(),
                directUsedBytes = json.optLong("direct_used_bytes", 0L).coerceAtLeast(0L),
                directRemainingBytes = if (json.has("direct_remaining_bytes") && !json.isNull("direct_remaining_bytes")) {
                    // Remaining bytes are clamped at 0, while the two limits above keep whatever
                    // value the server sent.
                    json.optLong("direct_remaining_bytes").coerceAtLeast(0L)
                } else {
                    null
                },
                relayAllowed = json.optBoolean("relay_allowed", false),
                registrationRequiredForFullFree = json.optBoolean("registration_required_for_full_free", false),
            )
        }
    }

    override fun close() {
        // This cancels every queued or running call on the OkHttpClient, including one passed in
        // and shared with other code.
        http.dispatcher.cancelAll()
    }

    // Only connection-level failures are retried through the relay function.
    private fun isSafeRelayFallbackFailure(error: Throwable): Boolean =
        error is ConnectException || error is UnknownHostException || error is NoRouteToHostException

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()
        private val OCTET_STREAM = "application/octet-stream".toMediaType()

        /**
         * The 12-second call timeout caps a whole call below the 5-second connect plus 8-second
         * read it could otherwise take.
         */
        private fun defaultClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .writeTimeout(8, TimeUnit.SECONDS)
            .callTimeout(12, TimeUnit.SECONDS)
            .build()
    }
}
