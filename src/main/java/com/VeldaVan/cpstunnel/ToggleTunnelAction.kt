/*
 * Exposes the activity's toggleTunnel call as a no-argument function value.
 */
package com.VeldaVan.cpstunnel

internal class ToggleTunnelAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke(): Unit = activity.toggleTunnel()
}
