/*
 * The two carrier kinds a RouteTarget can name.
 */
package com.VeldaVan.cpstunnel.vpn

enum class VpnCarrier {
    HYSTERIA,
    YANDEX,
}
