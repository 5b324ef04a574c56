/*
 * Function value forwarding invoke to activity.installClientUpdateFromConnectPrompt without added
 * logic.
 */
package com.VeldaVan.cpstunnel

internal data class InstallClientUpdateFromConnectPrompt(private val activity: MainActivity) : () -> Unit {
    override operator fun invoke() = activity.installClientUpdateFromConnectPrompt()
}
