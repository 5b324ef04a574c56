package com.VeldaVan.cpstunnel.provisioning

import com.VeldaVan.cpstunnel.transport.OkHttpFunctionsClient
import java.io.IOException

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/** Reads the node policy, or with a mode or node asks the server to change it first. */
class NodePolicyClient(
    private val http: OkHttpClient = OkHttpFunctionsClient.defaultClient(),
) {
    fun fetch(
        serviceUrl: String,
        sessionToken: String?,
        accessToken: String,
        mode: String? = null,
        nodeId: String? = null,
    ): NodePolicy {
        val request = Request.Builder()
            .url("${serviceUrl.trim().trimEnd('/')}/api/v3/node-policy")
            .header("Cache-Control", "no-store")
            .header("X-CPS-Token", accessToken.trim())
            .apply { sessionToken?.trim()?.takeIf(String::isNotEmpty)?.let { header("Authorization", "Bearer $it") } }
            .apply {
                if (mode == null && nodeId == null) get() else post(NodePolicyCodec.request(mode, nodeId).toRequestBody(JSON))
            }
            .build()
        val (code, text) = try {
            http.newCall(request).execute().use { it.code to it.body?.string().orEmpty() }
        } catch (error: IOException) {
            throw NodePolicyNetworkException(error)
        }
        if (code !in 200..299) {
            val json = runCatching { JSONObject(text) }.getOrNull()
            when (json?.optString("error")) {
                "UNKNOWN_NODE" -> json?.optJSONObject("policy")?.let { throw UnknownAdminServerException(decode(it.toString())) }
                "SERVER_SELECTION_UNAVAILABLE" -> throw ServerSelectionUnavailableException()
            }
            throw NodePolicyHttpException(code)
        }
        return decode(text)
    }

    private fun decode(text: String): NodePolicy {
        val selectionMode = runCatching { JSONObject(text).optJSONObject("effective")?.optString("selection_mode") }
            .getOrNull()?.trim()?.takeIf(String::isNotEmpty)
        return NodePolicyCodec.decode(text).copy(effective = selectionMode?.let(NodePolicy::Effective))
    }

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }
}

/** The server no longer knows the chosen node and sent the policy that now applies. */
class UnknownAdminServerException(val policy: NodePolicy) : Exception("Выбранный сервер больше не доступен")

class ServerSelectionUnavailableException : Exception("Автоматический выбор сервера временно недоступен")

class NodePolicyNetworkException(cause: IOException) : IOException("Не удалось связаться с сервером настроек", cause)

class NodePolicyHttpException(val status: Int) : Exception("Сервер настроек вернул ошибку $status")
