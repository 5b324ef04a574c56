/*
 * Phases RouteEngine reports, from disconnected through stopping.
 */
package com.VeldaVan.cpstunnel.vpn

enum class RoutePhase {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    RECOVERING,
    STOPPING,
}
