package com.VeldaVan.cpstunnel

/**
 * Function value delegating invoke to activity.openTopUp; equality follows the wrapped activity.
 */
internal data class OpenTopUp(private val activity: MainActivity) : () -> Unit {
    override operator fun invoke() = activity.openTopUp()
}
