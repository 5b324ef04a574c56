/*
 * Forwards a boolean to setNetworkMonitorEnabled on the activity as a function value.
 */
package com.VeldaVan.cpstunnel

internal class SetNetworkMonitorAction(
    private val activity: MainActivity,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean): Unit = activity.setNetworkMonitorEnabled(value)
}
