package com.VeldaVan.cpstunnel

/**
 * Two-string function object passing email then password, in that order, to
 * pairDeviceWithPassword.
 */
internal data class PairDeviceWithPassword(private val activity: MainActivity) : (String, String) -> Unit {
    override operator fun invoke(email: String, password: String) = activity.pairDeviceWithPassword(email, password)
}
