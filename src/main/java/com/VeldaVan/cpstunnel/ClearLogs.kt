/*
 * Function-typed wrapper whose invoke simply runs MainActivity's clearLogs.
 */
package com.VeldaVan.cpstunnel

internal data class ClearLogs(private val activity: MainActivity) : () -> Unit {
    override operator fun invoke() = activity.clearLogs()
}
