/*
 * Data class wrapper; invoking it calls MainActivity.openCabinet on the held activity.
 */
package com.VeldaVan.cpstunnel

internal data class OpenCabinet(private val activity: MainActivity) : () -> Unit {
    override operator fun invoke() = activity.openCabinet()
}
