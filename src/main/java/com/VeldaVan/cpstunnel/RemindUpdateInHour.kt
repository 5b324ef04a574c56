package com.VeldaVan.cpstunnel

/**
 * No-argument function forwarding each call to MainActivity.remindUpdateInHour.
 */
internal data class RemindUpdateInHour(private val activity: MainActivity) : () -> Unit {
    override operator fun invoke() = activity.remindUpdateInHour()
}
