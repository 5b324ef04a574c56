/*
 * Flags for the self-update, payment and account-portal features a distribution allows.
 */
package com.VeldaVan.cpstunnel.config

data class DistributionCapabilities(
    val selfUpdateEnabled: Boolean,
    val externalPaymentsEnabled: Boolean,
    val externalAccountPortalEnabled: Boolean
)
