/*
 * Returned by candidateReady: replaced route, or null, and new one.
 */
package com.VeldaVan.cpstunnel.vpn

data class RouteSwap(
    val previous: RouteTarget?,
    val active: RouteTarget,
)
