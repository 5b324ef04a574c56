/*
 * Delegates latency probing to the activity's nodeLatencyProber and returns its nullable result.
 */
package com.VeldaVan.cpstunnel

import com.VeldaVan.cpstunnel.provisioning.NodePolicyNode

internal suspend fun MainActivity.probeNodeLatency(
    node: NodePolicyNode,
): Long? = nodeLatencyProber.probe(node)
