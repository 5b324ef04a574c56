/*
 * Exposes refreshCurrentProvisioning on the activity as a no-argument function value.
 */
package com.VeldaVan.cpstunnel

internal class RefreshProvisioningAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke(): Unit = activity.refreshCurrentProvisioning()
}
