/*
 * Opens TCP and UDP sockets that leave through a physical network instead of the VPN. Both methods
 * take the network from networkProvider, protect each socket with the VpnService, bind it to that
 * network and only then connect, so the connect itself already goes out the physical network. TCP
 * resolves the host through that network and tries each address in turn, splitting the timeout
 * with PhysicalAddressFailover; UDP uses only the first resolved address. On any failure the
 * socket is closed before the error is rethrown.
 */
package com.VeldaVan.cpstunnel.socks

import android.net.Network
import android.net.VpnService
import android.util.Log
import com.VeldaVan.cpstunnel.protocol.Endpoint
import java.io.IOException
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket

class PhysicalNetworkConnector(
    private val vpnService: VpnService,
    private val networkProvider: () -> Network?,
    private val onUnderlyingNetwork: (Network) -> Unit
) {
    @Throws(IOException::class)
    fun connectTcp(
        endpoint: Endpoint,
        timeoutMillis: Int = 12_000
    ): Socket {
        val network = networkProvider()
            ?: throw IOException("Физическая сеть недоступна")

        // runCatching turns any resolution failure, not only IOException, into an IOException that
        // keeps the original as its cause.
        val addresses = runCatching {
            // distinct drops repeated addresses, so none is tried twice and none shrinks every
            // other address's share of the timeout.
            network.getAllByName(endpoint.host).distinct()
        }.getOrElse { error ->
            throw IOException("Не удалось разрешить ${endpoint.host} через физическую сеть", error)
        }

        if (addresses.isEmpty()) {
            throw IOException("Не удалось разрешить ${endpoint.host}")
        }

        // The callback runs only after resolution has produced at least one address, before any
        // connect, so it fires even if every address later fails.
        onUnderlyingNetwork(network)

        return try {
            connectTcpCandidates(
                network = network,
                endpoint = endpoint,
                addresses = addresses,
                timeoutMillis = timeoutMillis
            )
        } catch (error: IOException) {
            // Only logs; the IOException that firstSuccessful rethrew, from the last address
            // tried, is passed on unchanged.
            Log.w(
                TAG,
                "Physical TCP exhausted ${addresses.size} address(es) for ${endpoint.host}:${endpoint.port}: ${error.message}"
            )
            throw error
        }
    }

    /**
     * A new socket is created for every attempt; a socket whose attempt failed is closed
     * and never reused.
     */
    private fun connectTcpCandidates(
        network: Network,
        endpoint: Endpoint,
        addresses: List<InetAddress>,
        timeoutMillis: Int
    ): Socket {
        // With the default 12000 ms and 3 addresses each gets 4000 ms; with 10 addresses 1200 ms
        // is raised to 1500 ms, so the total wait can exceed timeoutMillis.
        val perAddressTimeout = PhysicalAddressFailover.perCandidateTimeout(
            totalTimeoutMillis = timeoutMillis,
            candidateCount = addresses.size
        )
        // firstSuccessful moves on only after an IOException; any other Throwable ends the loop at
        // once.
        return PhysicalAddressFailover.firstSuccessful(addresses) { address ->
            Socket().also { socket ->
                try {
                    socket.bind(InetSocketAddress(0))

                    // Turning a refused protect into an IOException lets the failover go on to the
                    // next address.
                    if (!vpnService.protect(socket)) {
                        throw IOException("Android не разрешил protect TCP bypass socket")
                    }

                    network.bindSocket(socket)
                    socket.connect(
                        InetSocketAddress(address, endpoint.port),
                        perAddressTimeout
                    )
                    socket.tcpNoDelay = true
                } catch (error: Throwable) {
                    // Errors from close are swallowed so the original failure is the one rethrown.
                    runCatching { socket.close() }
                    throw error
                }
            }
        }
    }

    @Throws(IOException::class)
    fun connectUdp(endpoint: Endpoint): DatagramSocket {
        val network = networkProvider()
            ?: throw IOException("Физическая сеть недоступна")

        val socket = DatagramSocket(null)

        try {
            socket.bind(InetSocketAddress(0))

            if (!vpnService.protect(socket)) {
                // This is an IllegalStateException, not an IOException; the catch below still
                // closes the socket.
                throw IllegalStateException("Android не разрешил protect UDP bypass socket")
            }

            network.bindSocket(socket)
            onUnderlyingNetwork(network)

            // Resolution runs after bind and protect, so a failed lookup also closes the socket;
            // the other resolved addresses are never tried.
            val remote = network.getAllByName(endpoint.host).firstOrNull()
                ?: throw IOException("Не удалось разрешить ${endpoint.host}")

            socket.connect(remote, endpoint.port)
        } catch (error: Throwable) {
            runCatching { socket.close() }
            throw error
        }

        return socket
    }

    private companion object {
        const val TAG = "CPS-DIRECT"
    }
}
