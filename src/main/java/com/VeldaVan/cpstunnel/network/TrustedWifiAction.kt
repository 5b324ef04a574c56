/*
 * Result of TrustedWifiPolicy.action: do nothing, pause the tunnel, or start it.
 */
package com.VeldaVan.cpstunnel.network

enum class TrustedWifiAction {
    NONE,
    PAUSE,
    START
}
