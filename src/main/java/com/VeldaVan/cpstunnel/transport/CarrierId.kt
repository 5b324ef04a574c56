/*
 * Names the two routes a call can take: direct or relay.
 */
package com.VeldaVan.cpstunnel.transport

enum class CarrierId {
    DIRECT,
    RELAY
}
