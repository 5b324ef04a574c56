package com.VeldaVan.cpstunnel.ui

import com.VeldaVan.cpstunnel.provisioning.NodePolicyNode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

// Probes every node concurrently and maps each node id to its measured latency.
internal suspend fun CoroutineScope.probeAllNodes(
    nodes: List<NodePolicyNode>,
    onProbeNodeLatency: suspend (NodePolicyNode) -> Long,
): Map<String, Long> {
    // If any probe throws, awaitAll fails. If two nodes share an id, toMap keeps the later node's
    // latency.
    return nodes.map { node ->
        async { probeNodeLatency(node, onProbeNodeLatency) }
    }.awaitAll().toMap()
}
