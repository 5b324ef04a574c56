/*
 * Closes the direct client and, if one was given, the relay client when the Compose effect that
 * returned this object is disposed.
 */
package com.VeldaVan.cpstunnel.ui

import androidx.compose.runtime.DisposableEffectResult
import com.VeldaVan.cpstunnel.transport.OkHttpFunctionsClient

private class ClientDisposer(
    private val direct: OkHttpFunctionsClient,
    private val relay: OkHttpFunctionsClient?
) : DisposableEffectResult {
    override fun dispose() {
        direct.close()
        relay?.close()
    }
}
