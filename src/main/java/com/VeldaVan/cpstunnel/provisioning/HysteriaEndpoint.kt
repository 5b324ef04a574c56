/*
 * Server address and SNI; nodeId, name and region default to empty strings.
 */
package com.VeldaVan.cpstunnel.provisioning

data class HysteriaEndpoint(
    val server: String,
    val sni: String,
    val nodeId: String = "",
    val name: String = "",
    val region: String = ""
)
