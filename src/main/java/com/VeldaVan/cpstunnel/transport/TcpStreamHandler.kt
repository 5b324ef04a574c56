package com.VeldaVan.cpstunnel.transport

/**
 * Callbacks for one TCP stream: received bytes, then a close with an optional reason.
 */
interface TcpStreamHandler {
    fun onData(data: ByteArray)
    fun onClosed(reason: String? = null)
}
