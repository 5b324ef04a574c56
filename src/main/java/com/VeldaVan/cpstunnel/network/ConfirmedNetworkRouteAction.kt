package com.VeldaVan.cpstunnel.network

/**
 * SWITCH_RELAY is chosen only when the carrier is not YANDEX, and SWITCH_DIRECT only when it is.
 */
enum class ConfirmedNetworkRouteAction { NONE, SWITCH_RELAY, SWITCH_DIRECT }
