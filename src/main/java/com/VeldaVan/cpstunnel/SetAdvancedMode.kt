package com.VeldaVan.cpstunnel

/**
 * Receiver is typed Any, so a non-MainActivity fails only when invoked.
 */
internal data class SetAdvancedMode(private val receiver: Any) : (Boolean) -> Unit {
    override operator fun invoke(enabled: Boolean) = (receiver as MainActivity).setAdvancedMode(enabled)
}
