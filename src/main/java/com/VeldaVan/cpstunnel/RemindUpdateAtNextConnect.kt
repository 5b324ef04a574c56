package com.VeldaVan.cpstunnel

/**
 * Function object whose invoke calls activity.remindUpdateAtNextConnect and nothing else.
 */
internal data class RemindUpdateAtNextConnect(private val activity: MainActivity) : () -> Unit {
    override operator fun invoke() = activity.remindUpdateAtNextConnect()
}
