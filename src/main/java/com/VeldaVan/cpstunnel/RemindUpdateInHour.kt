package com.VeldaVan.cpstunnel

/**
 * Invoking after the activity is destroyed still calls that same instance.
 */
internal data class RemindUpdateInHour(private val receiver: Any) : () -> Unit {
    override operator fun invoke() = (receiver as MainActivity).remindUpdateInHour()
}
