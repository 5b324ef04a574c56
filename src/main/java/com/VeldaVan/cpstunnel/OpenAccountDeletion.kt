/*
 * No-argument function object that forwards each call to openAccountDeletion.
 */
package com.VeldaVan.cpstunnel

internal data class OpenAccountDeletion(private val activity: MainActivity) : () -> Unit {
    override operator fun invoke() = activity.openAccountDeletion()
}
