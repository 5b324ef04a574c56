/*
 * Forwards the chosen ConnectionMode to the activity's setConnectionMode through a one-argument
 * function value.
 */
package com.VeldaVan.cpstunnel

import com.VeldaVan.cpstunnel.config.ConnectionMode

internal class SetConnectionModeAction(
    private val activity: MainActivity,
) : (ConnectionMode) -> Unit {
    override fun invoke(value: ConnectionMode): Unit = activity.setConnectionMode(value)
}
