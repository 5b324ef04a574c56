/*
 * Fixes the effective connection mode: relay is off, so every request becomes DIRECT_ONLY.
 */
package com.VeldaVan.cpstunnel.config

object RelayFeature {
    /**
     * Relay transport is disabled; [effectiveMode] always resolves to [ConnectionMode.DIRECT_ONLY].
     */
    const val ENABLED = false

    fun effectiveMode(requested: ConnectionMode): ConnectionMode = ConnectionMode.DIRECT_ONLY
}
