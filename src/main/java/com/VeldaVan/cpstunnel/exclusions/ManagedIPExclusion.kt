/*
 * One managed IP-prefix rule, with an optional category and an enabled flag.
 */
package com.VeldaVan.cpstunnel.exclusions

data class ManagedIPExclusion(
    val id: Long,
    val prefix: String,
    val displayName: String,
    val category: String = "",
    val enabled: Boolean = true,
)
