package com.VeldaVan.cpstunnel

/**
 * Int function passing seconds unchanged to setNetworkConfirmSeconds; no range check here.
 */
internal data class SetNetworkConfirmSeconds(private val activity: MainActivity) : (Int) -> Unit {
    override operator fun invoke(seconds: Int) = activity.setNetworkConfirmSeconds(seconds)
}
