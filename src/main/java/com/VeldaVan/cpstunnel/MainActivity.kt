package com.VeldaVan.cpstunnel

import android.content.Intent
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.VeldaVan.cpstunnel.provisioning.NodePolicy
import com.VeldaVan.cpstunnel.provisioning.NodePolicyClient
import com.VeldaVan.cpstunnel.vpn.CpsVpnService
import com.VeldaVan.cpstunnel.vpn.TunnelState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {

    /**
     * Requests the node policy for the chosen mode or node. On failure, previousPolicy is shown
     * again; if it is null, the current policy state is left unchanged.
     */
    private fun setNodePreference(
        serviceUrl: String,
        token: String,
        mode: String?,
        nodeId: String?,
        previousPolicy: NodePolicy?,
    ) {
        lifecycleScope.launch {
            // The fetch runs on the IO dispatcher. runCatching turns any thrown error into a
            // failure result, which is then handled back on the main thread.
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    val client = NodePolicyClient()
                    settings.cachedFunctionsFor(serviceUrl)
                    client.fetch(
                        serviceUrl = serviceUrl,
                        sessionToken = null,
                        accessToken = token,
                        mode = mode,
                        nodeId = nodeId,
                    )
                }
            }
            result.onSuccess { policy ->
                settings.cacheNodePolicy(serviceUrl, policy)
                // Shows the policy as read back from the cache, and falls back to the fetched one
                // if the cache returns null.
                nodePolicyState.value = settings.cachedNodePolicy(serviceUrl) ?: policy
                // A null or unrecognised mode is treated as a manual node choice.
                configMessageState.value = when (mode) {
                    "automatic_ru" -> "Сервер: Авто РФ"
                    "automatic" -> "Сервер: автоматически"
                    else -> {
                        // A blank node name falls back to its region, then to the requested node id
                        val label = policy.preferredNode()?.name
                            ?.ifBlank { policy.preferredNode()?.region }
                            .orEmpty()
                        "Сервер: ${label.ifBlank { nodeId.orEmpty() }}"
                    }
                }
                // Only a connecting or connected tunnel is told to refresh, so choosing a server
                // while disconnected never starts the VPN service.
                if (TunnelState.current().status in setOf(TunnelState.Status.CONNECTING, TunnelState.Status.CONNECTED)) {
                    startService(
                        Intent(this@MainActivity, CpsVpnService::class.java)
                            .setAction("com.VeldaVan.cpstunnel.REFRESH_NODE_POLICY"),
                    )
                }
            }
            result.onFailure { error ->
                // Roll back to the policy shown before the request
                if (previousPolicy != null) {
                    nodePolicyState.value = previousPolicy
                }
                val message = error.message ?: "Не удалось выбрать сервер"
                configMessageState.value = message
                Toast.makeText(this@MainActivity, message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun startTopUp(
        token: String,
        amountKopecks: Long,
        provider: String,
        requestId: String,
    ) {
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    executeControlApi(token) { client ->
                        client.createTopUp(amountKopecks, provider, requestId)
                    }
                }
            }
        }
    }

}
