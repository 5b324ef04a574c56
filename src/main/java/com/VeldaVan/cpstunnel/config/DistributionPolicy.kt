/*
 * Maps a channel name to feature flags. The name is trimmed and compared ignoring case, so " PLAY
 * " disables all three features. Any other value, including an empty one, enables all three.
 */
package com.VeldaVan.cpstunnel.config

object DistributionPolicy {

    fun forChannel(channel: String): DistributionCapabilities = when {
        channel.trim().equals("play", ignoreCase = true) -> DistributionCapabilities(
            selfUpdateEnabled = false,
            externalPaymentsEnabled = false,
            externalAccountPortalEnabled = false
        )
        else -> DistributionCapabilities(
            selfUpdateEnabled = true,
            externalPaymentsEnabled = true,
            externalAccountPortalEnabled = true
        )
    }
}
