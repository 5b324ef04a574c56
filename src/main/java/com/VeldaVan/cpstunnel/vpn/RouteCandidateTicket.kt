/*
 * Stamps one candidate attempt so RouteEngine can reject stale results.
 */
package com.VeldaVan.cpstunnel.vpn

@ConsistentCopyVisibility
data class RouteCandidateTicket internal constructor(
    val sessionGeneration: Long,
    val transitionGeneration: Long,
    val target: RouteTarget,
)
