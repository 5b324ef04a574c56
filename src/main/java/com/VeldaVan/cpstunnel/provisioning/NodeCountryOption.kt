/*
 * Node choice entry; nodeId is nullable and isSeparator defaults to false.
 */
package com.VeldaVan.cpstunnel.provisioning

data class NodeCountryOption(
    val mode: String,
    val nodeId: String?,
    val title: String,
    val description: String,
    val selected: Boolean,
    val isSeparator: Boolean = false
)
