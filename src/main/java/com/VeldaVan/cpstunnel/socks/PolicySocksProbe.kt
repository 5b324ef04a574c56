/*
 * Every check returns a Result instead of throwing, and use closes the socket on every path.
 * soTimeout bounds each read, so a listener that goes silent fails after timeoutMillis instead of
 * blocking. Both probes send the same greeting and CONNECT; probeHttp then checks only that the
 * tunnelled server answers with a well-formed HTTP status line.
 */
package com.VeldaVan.cpstunnel.socks

import com.VeldaVan.cpstunnel.protocol.Endpoint
import java.io.DataInputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Probes a SOCKS5 listener with an unauthenticated CONNECT handshake and, optionally,
 * an HTTP HEAD request through the established tunnel.
 */
class PolicySocksProbe(
    private val host: String,
    private val port: Int,
) {
    fun probeConnect(endpoint: Endpoint, timeoutMillis: Int): Result<Unit> = runCatching {
        Socket().use { socket ->
            socket.soTimeout = timeoutMillis
            socket.connect(InetSocketAddress(host, port), timeoutMillis)
            socket.tcpNoDelay = true

            val input = DataInputStream(socket.getInputStream())
            val output = socket.getOutputStream()
            // Greeting: version 5, one method offered, method 0 (no authentication); the reply
            // must be version 5 choosing method 0.
            output.write(byteArrayOf(0x05, 0x01, 0x00))
            output.flush()
            if (input.readUnsignedByte() != 0x05 || input.readUnsignedByte() != 0x00) {
                throw IOException("Policy SOCKS5 authentication rejected")
            }

            // CONNECT request: version 5, command 1, reserved 0, then the endpoint address bytes
            // from SocksCodec.
            output.write(byteArrayOf(0x05, 0x01, 0x00) + SocksCodec.encodeAddress(endpoint))
            output.flush()
            readConnectReply(input)
        }
    }

    fun probeHttp(
        endpoint: Endpoint,
        hostHeader: String,
        timeoutMillis: Int,
    ): Result<Unit> = runCatching {
        Socket().use { socket ->
            socket.soTimeout = timeoutMillis
            socket.connect(InetSocketAddress(host, port), timeoutMillis)
            socket.tcpNoDelay = true

            val input = DataInputStream(socket.getInputStream())
            val output = socket.getOutputStream()
            output.write(byteArrayOf(0x05, 0x01, 0x00))
            output.flush()
            if (input.readUnsignedByte() != 0x05 || input.readUnsignedByte() != 0x00) {
                throw IOException("Policy SOCKS5 authentication rejected")
            }

            output.write(byteArrayOf(0x05, 0x01, 0x00) + SocksCodec.encodeAddress(endpoint))
            output.flush()
            readConnectReply(input)

            val request = (
                "HEAD / HTTP/1.1\r\n" +
                    "Host: $hostHeader\r\n" +
                    "Connection: close\r\n\r\n"
                ).toByteArray(Charsets.US_ASCII)
            output.write(request)
            output.flush()

            val statusLine = readAsciiLine(input, maxBytes = 256)
            if (!statusLine.startsWith("HTTP/1.")) {
                throw IOException("Policy SOCKS HTTP probe returned invalid status: ${statusLine.take(80)}")
            }
            // For "HTTP/1.1 301 Moved" the second field is 301; any code from 100 to 599 passes,
            // so redirects and error codes count as success.
            val statusCode = statusLine.split(' ').getOrNull(1)?.toIntOrNull()
            if (statusCode == null || statusCode !in 100..599) {
                throw IOException("Policy SOCKS HTTP probe returned invalid code")
            }
        }
    }

    @Throws(IOException::class)
    private fun readConnectReply(input: DataInputStream) {
        // Reply layout is version, reply code, reserved, address type, bound address, port; the
        // whole reply is consumed so the stream is left at the first tunnelled byte.
        val version = input.readUnsignedByte()
        if (version != 0x05) throw IOException("Invalid policy SOCKS5 version")

        val reply = input.readUnsignedByte()
        input.readUnsignedByte() // Reserved.
        val addressType = input.readUnsignedByte()
        // A nonzero reply code fails before the address type is checked.
        if (reply != 0x00) throw IOException("Policy SOCKS5 CONNECT rejected: code=$reply")

        when (addressType) {
            0x01 -> repeat(4) { input.readUnsignedByte() }
            // Domain form: one length byte, then that many bytes.
            0x03 -> repeat(input.readUnsignedByte()) { input.readUnsignedByte() }
            0x04 -> repeat(16) { input.readUnsignedByte() }
            else -> throw IOException("Invalid policy SOCKS5 ATYP=$addressType")
        }
        input.readUnsignedShort()
    }

    @Throws(IOException::class)
    private fun readAsciiLine(input: DataInputStream, maxBytes: Int): String {
        val bytes = ArrayList<Byte>(64)
        var previous = -1
        while (bytes.size < maxBytes) {
            val current = input.read()
            if (current < 0) throw IOException("Policy SOCKS HTTP probe closed before response")
            if (previous == '\r'.code && current == '\n'.code) {
                if (bytes.isNotEmpty()) bytes.removeAt(bytes.lastIndex)
                return String(bytes.toByteArray(), Charsets.US_ASCII)
            }
            bytes += current.toByte()
            previous = current
        }
        throw IOException("Policy SOCKS HTTP status line too long")
    }
}
