package com.VeldaVan.cpstunnel.provisioning

data class NodeCountryOption(
    val mode: String,
    val nodeId: String?,
    val label: String,
    val detail: String,
    val selected: Boolean,
    val isSeparator: Boolean = false
)
