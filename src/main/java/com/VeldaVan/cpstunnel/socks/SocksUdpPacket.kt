/*
 * Holds one decoded SOCKS5 UDP datagram: its target endpoint and payload.
 */
package com.VeldaVan.cpstunnel.socks

import com.VeldaVan.cpstunnel.protocol.Endpoint

data class SocksUdpPacket(val endpoint: Endpoint, val data: ByteArray)
