/*
 * Exposes the activity's reconnectTunnel call as a no-argument function value.
 */
package com.VeldaVan.cpstunnel

internal class ReconnectTunnelAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke(): Unit = activity.reconnectTunnel()
}
