package com.VeldaVan.cpstunnel

/**
 * Differs from RemindUpdateInHour only in name, so they never compare equal.
 */
internal data class RemindUpdateAtNextConnect(private val receiver: Any) : () -> Unit {
    override operator fun invoke() = (receiver as MainActivity).remindUpdateAtNextConnect()
}
