package com.VeldaVan.cpstunnel

/**
 * Boolean function forwarding the enabled flag directly to activity.setAdvancedMode.
 */
internal data class SetAdvancedMode(private val activity: MainActivity) : (Boolean) -> Unit {
    override operator fun invoke(enabled: Boolean) = activity.setAdvancedMode(enabled)
}
