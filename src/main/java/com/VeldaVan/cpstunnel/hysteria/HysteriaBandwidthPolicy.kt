/*
 * Builds a YAML bandwidth block that sets the same up and down limit, after clamping the requested
 * rate.
 */
package com.VeldaVan.cpstunnel.hysteria

object HysteriaBandwidthPolicy {
    const val DEFAULT_MBPS: Int = 20

    fun normalizeMbps(value: Int): Int {
        return when {
            value < 0 -> DEFAULT_MBPS
            value > 100_000 -> 100_000
            else -> value
        }
    }

    fun yamlFragment(rateLimitMbps: Int): String {
        val rate = normalizeMbps(rateLimitMbps)
        // A rate of 0 produces an empty fragment. For other inputs, -5 becomes 20 mbps and 250000
        // becomes 100000 mbps.
        if (rate == 0) return ""

        val limitYaml = "$rate mbps"

        return buildString {
            appendLine("bandwidth:")
            appendLine("  up: $limitYaml")
            appendLine("  down: $limitYaml")
        }
    }
}
