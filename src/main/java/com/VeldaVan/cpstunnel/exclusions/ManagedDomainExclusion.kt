/*
 * Immutable record for one managed domain exclusion, optionally covering its subdomains, enabled
 * by default.
 */
package com.VeldaVan.cpstunnel.exclusions

data class ManagedDomainExclusion(
    val id: Long,
    val domain: String,
    val displayName: String,
    val includeSubdomains: Boolean = true,
    val category: String = "",
    val enabled: Boolean = true,
)
