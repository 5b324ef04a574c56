/*
 * Runs the supplied latency probe for one node and pairs the result with its id.
 */
package com.VeldaVan.cpstunnel.ui

import com.VeldaVan.cpstunnel.provisioning.NodePolicyNode

internal suspend fun probeNodeLatency(
    node: NodePolicyNode,
    onProbeNodeLatency: suspend (NodePolicyNode) -> Long,
): Pair<String, Long> {
    return node.id to onProbeNodeLatency(node)
}
