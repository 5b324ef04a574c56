/*
 * Callbacks for each received datagram with its source, and for stream close.
 */
package com.VeldaVan.cpstunnel.transport

import com.VeldaVan.cpstunnel.protocol.Endpoint

interface UdpStreamHandler {
    fun onDatagram(source: Endpoint, data: ByteArray)
    fun onClosed(reason: String? = null)
}
