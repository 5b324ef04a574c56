/*
 * The choices AutoVpnPolicy.action returns: do nothing, start, or stop.
 */
package com.VeldaVan.cpstunnel.network

enum class AutoVpnAction { NONE, START, STOP }
