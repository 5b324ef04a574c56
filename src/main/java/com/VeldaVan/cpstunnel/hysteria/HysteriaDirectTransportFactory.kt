package com.VeldaVan.cpstunnel.hysteria

import com.VeldaVan.cpstunnel.socks.UpstreamSocksClient

object HysteriaDirectTransportFactory {
    fun create(
        localSocksPort: Int,
        connectTimeoutMillis: Int,
        diagnosticSink: (String) -> Unit = {}
    ): HysteriaSocksTransport {
        // A port outside 1..65535 throws IllegalArgumentException before any client is created.
        require(localSocksPort in 1..65535) { "Hysteria local SOCKS port must be 1..65535, got $localSocksPort" }
        return HysteriaSocksTransport(
            UpstreamSocksClient(
                "127.0.0.1",
                localSocksPort,
                connectTimeoutMillis
            ),
            diagnosticSink
        )
    }
}
