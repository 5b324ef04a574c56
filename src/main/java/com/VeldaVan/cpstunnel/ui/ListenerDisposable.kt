/*
 * Disposal result that removes the held listener from TunnelState's event listeners when the
 * effect leaves composition.
 */
package com.VeldaVan.cpstunnel.ui

import androidx.compose.runtime.DisposableEffectResult

import com.VeldaVan.cpstunnel.vpn.TunnelState

internal class ListenerDisposable(
    private val listener: () -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        TunnelState.removeEventListener(listener)
    }
}
