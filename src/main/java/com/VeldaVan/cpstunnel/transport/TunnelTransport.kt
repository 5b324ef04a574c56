/*
 * Declares what a tunnel transport offers: connecting, plus opening, writing to and closing TCP
 * and UDP streams addressed by UInt ids from the open calls.
 */
package com.VeldaVan.cpstunnel.transport

import com.VeldaVan.cpstunnel.protocol.Endpoint

import java.net.UnknownHostException

/** Transport carrying logical TCP and UDP streams. */
interface TunnelTransport : AutoCloseable {
    fun isConnected(): Boolean
    @Throws(InterruptedException::class)
    fun connect(): Boolean
    /**
     * A null id means no stream was opened; TransportReadinessProbe turns it into an IOException.
     */
    @Throws(InterruptedException::class, UnknownHostException::class)
    fun openTcp(endpoint: Endpoint, handler: TcpStreamHandler): UInt?
    fun sendTcp(streamId: UInt, data: ByteArray): Boolean
    fun closeTcp(streamId: UInt)
    @Throws(InterruptedException::class)
    fun openUdp(handler: UdpStreamHandler): UInt?
    @Throws(UnknownHostException::class)
    fun sendUdp(streamId: UInt, endpoint: Endpoint, data: ByteArray): Boolean
    fun closeUdp(streamId: UInt)
}
