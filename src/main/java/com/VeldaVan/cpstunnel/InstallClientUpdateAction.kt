/*
 * Exposes the activity's installClientUpdate call as a no-argument function value.
 */
package com.VeldaVan.cpstunnel

internal class InstallClientUpdateAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke(): Unit = activity.installClientUpdate()
}
