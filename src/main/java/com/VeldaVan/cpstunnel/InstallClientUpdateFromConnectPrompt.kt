package com.VeldaVan.cpstunnel

/**
 * Name and descriptor feed equality and reflection; renaming the method means updating both.
 */
internal data class InstallClientUpdateFromConnectPrompt(private val receiver: Any) : () -> Unit {
    override operator fun invoke() = (receiver as MainActivity).installClientUpdateFromConnectPrompt()
}
