package com.VeldaVan.cpstunnel.socks

import com.VeldaVan.cpstunnel.protocol.Endpoint

/** A parsed SOCKS5 request: CMD (1 CONNECT, 3 UDP ASSOCIATE) and its destination. */
data class SocksRequest(val command: Int, val endpoint: Endpoint)
