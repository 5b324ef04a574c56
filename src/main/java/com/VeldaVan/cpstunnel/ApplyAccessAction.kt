/*
 * Wraps activity.applyAccess as a function value and returns its nullable string result unchanged.
 */
package com.VeldaVan.cpstunnel

internal class ApplyAccessAction(
    private val activity: MainActivity,
) : (String, String) -> String? {
    override fun invoke(
        machineId: String,
        token: String,
    ): String? = activity.applyAccess(machineId, token)
}
