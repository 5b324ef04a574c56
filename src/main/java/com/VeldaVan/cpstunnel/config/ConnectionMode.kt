/*
 * The connection modes a user can request; RelayFeature decides the effective mode.
 */
package com.VeldaVan.cpstunnel.config

enum class ConnectionMode {
    AUTO,
    DIRECT_ONLY,
    RELAY_ONLY
}
