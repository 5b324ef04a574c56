/*
 * Fetches the node policy for a service URL on the IO dispatcher. While the refresh ticket is
 * still current, it caches the policy and publishes it to nodePolicyState. If caching returns
 * false, the cached policy is shown instead, or the fetched one when nothing is cached.
 */
package com.VeldaVan.cpstunnel

import com.VeldaVan.cpstunnel.provisioning.AccessRefreshEpoch
import com.VeldaVan.cpstunnel.provisioning.NodePolicyClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.refreshNodePolicyTask(
    serviceUrl: String,
    token: String,
    refreshTicket: AccessRefreshEpoch.Ticket,
    announce: Boolean,
) {
    val result = withContext(Dispatchers.IO) {
        runCatching {
            val client = NodePolicyClient()
            settings.cachedFunctionsFor(serviceUrl)
            client.fetch(serviceUrl, null, token)
        }
    }
    result.onSuccess { policy ->
        if (!accessRefreshEpoch.isCurrent(refreshTicket)) return
        if (settings.cacheNodePolicy(serviceUrl, policy)) {
            nodePolicyState.value = policy
        } else {
            nodePolicyState.value = settings.cachedNodePolicy(serviceUrl) ?: policy
        }
        accessRefreshEpoch.markNodePolicySuccess(refreshTicket)
        if (announce) configMessageState.value = "Список серверов обновлён"
    }.onFailure { error ->
        nodePolicyState.value = settings.cachedNodePolicy(serviceUrl)
        if (announce) {
            configMessageState.value = error.message ?: "Не удалось обновить список серверов"
        }
    }
}
