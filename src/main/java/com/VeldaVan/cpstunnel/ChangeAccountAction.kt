/*
 * Exposes the activity's changeAccount call as a no-argument function value.
 */
package com.VeldaVan.cpstunnel

internal class ChangeAccountAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke(): Unit = activity.changeAccount()
}
