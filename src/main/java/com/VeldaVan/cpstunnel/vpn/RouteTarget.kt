/*
 * Identifies a route by carrier and node; equality compares both fields.
 */
package com.VeldaVan.cpstunnel.vpn

data class RouteTarget(
    val carrier: VpnCarrier,
    val nodeId: String = "",
)
