/*
 * Everything the server-picker screen renders, with a fixed default heading and an empty address.
 */
package com.VeldaVan.cpstunnel.provisioning

data class NodeCountryUiState(
    val title: String = "Сервер",
    val currentName: String,
    val currentAddress: String = "",
    val modeLabel: String,
    val displayLabel: String,
    val selectionHelp: String,
    val canSelect: Boolean,
    val options: List<NodeCountryOption>
)
