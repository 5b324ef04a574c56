/*
 * Top-level tabs of the tunnel screen, in declaration order.
 */
package com.VeldaVan.cpstunnel.ui

enum class TunnelTab {
    HOME,
    ACCESS,
    LOGS,
    SETTINGS
}
