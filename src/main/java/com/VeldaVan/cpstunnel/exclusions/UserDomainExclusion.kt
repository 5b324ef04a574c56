package com.VeldaVan.cpstunnel.exclusions

/** A user-selected domain exclusion. */
data class UserDomainExclusion(
    val domain: String,
    val includeSubdomains: Boolean = true,
    val enabled: Boolean = true,
)
