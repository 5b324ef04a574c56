package com.VeldaVan.cpstunnel.transport

/**
 * Returned by RouteSwitchPolicy; NONE means keep the current route.
 */
internal enum class RouteAction {
    NONE,
    SWITCH_RELAY,
    PROBE_DIRECT,
    SWITCH_DIRECT
}
