/*
 * Immutable record describing one managed app exclusion, with an enabled switch.
 */
package com.VeldaVan.cpstunnel.exclusions

data class ManagedAppExclusion(
    val id: Long,
    val packageName: String,
    val displayName: String,
    val category: String = "",
    val enabled: Boolean = true,
)
