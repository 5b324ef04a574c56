/*
 * Function object delegating each invoke to MainActivity.copyDiagnostics, returning its result.
 */
package com.VeldaVan.cpstunnel

internal data class CopyDiagnostics(private val activity: MainActivity) : () -> Unit {
    override operator fun invoke() = activity.copyDiagnostics()
}
