/*
 * Encodes and decodes SOCKS5 wire structures: requests, UDP datagram headers and the ATYP address
 * block they share. parseRequest and parseUdpPacket both pass the bytes from offset 3 to
 * parseAddress, which returns the endpoint and the index just past the port. A request must end
 * exactly at that index, while a UDP packet treats the remaining bytes as payload. encodeAddress
 * is the inverse used by buildUdpPacket.
 */
package com.VeldaVan.cpstunnel.socks

import com.VeldaVan.cpstunnel.protocol.Endpoint
import java.net.InetAddress

object SocksCodec {
    const val MAX_UDP_PACKET_BYTES = 65_535

    private const val VERSION: Byte = 5
    private const val ATYP_IPV4 = 1
    private const val ATYP_DOMAIN = 3
    private const val ATYP_IPV6 = 4

    fun parseRequest(raw: ByteArray): SocksRequest {
        // Byte 2 is never checked, and the size floor is only a first filter; parseAddress
        // enforces the real length for each address type.
        require(raw.size >= 7 && raw[0] == VERSION) { "некорректный SOCKS5 запрос" }
        val command = raw[1].toInt() and 0xff
        val parsed = parseAddress(raw, 3)
        require(parsed.second == raw.size) { "лишние байты в SOCKS5 запросе" }
        return SocksRequest(command, parsed.first)
    }

    fun parseUdpPacket(raw: ByteArray): SocksUdpPacket {
        // Ten bytes is the smallest header: RSV, RSV, FRAG, ATYP, four IPv4 bytes and a two-byte
        // port, with an empty payload.
        require(raw.size >= 10 && raw[0] == 0.toByte() && raw[1] == 0.toByte()) { "некорректный SOCKS5 UDP пакет" }
        require(raw[2] == 0.toByte()) { "фрагментация SOCKS5 UDP не поддерживается" }
        val parsed = parseAddress(raw, 3)
        return SocksUdpPacket(parsed.first, raw.copyOfRange(parsed.second, raw.size))
    }

    fun buildUdpPacket(endpoint: Endpoint, data: ByteArray): ByteArray =
        byteArrayOf(0, 0, 0) + encodeAddress(endpoint) + data

    fun encodeAddress(endpoint: Endpoint): ByteArray {
        require(endpoint.port in 1..65_535)
        // The port is big-endian, so 8080 becomes 0x1F 0x90.
        val port = byteArrayOf((endpoint.port ushr 8).toByte(), endpoint.port.toByte())
        val ipv4 = parseIPv4(endpoint.host)
        if (ipv4 != null) return byteArrayOf(ATYP_IPV4.toByte()) + ipv4 + port
        // A colon marks an IPv6 literal, and the size check rejects any host whose address does
        // not come back as 16 bytes.
        if (endpoint.host.contains(':')) {
            val ipv6 = InetAddress.getByName(endpoint.host).address
            require(ipv6.size == 16)
            return byteArrayOf(ATYP_IPV6.toByte()) + ipv6 + port
        }
        val host = endpoint.host.toByteArray(Charsets.UTF_8)
        // The single length byte limits names to 1..255 UTF-8 bytes, so an empty host is rejected.
        require(host.size in 1..255) { "домен SOCKS5 слишком длинный" }
        return byteArrayOf(ATYP_DOMAIN.toByte(), host.size.toByte()) + host + port
    }

    private fun parseAddress(raw: ByteArray, atypOffset: Int): Pair<Endpoint, Int> {
        require(atypOffset < raw.size)
        val atyp = raw[atypOffset].toInt() and 0xff
        val hostStart = atypOffset + 1
        val host: String
        val portOffset: Int
        when (atyp) {
            ATYP_IPV4 -> {
                portOffset = atypOffset + 5
                require(raw.size >= portOffset + 2)
                host = raw.copyOfRange(hostStart, portOffset).joinToString(".") { (it.toInt() and 0xff).toString() }
            }
            ATYP_DOMAIN -> {
                require(raw.size > hostStart)
                val len = raw[hostStart].toInt() and 0xff
                // Domain form is ATYP, a length byte, then the name; with atypOffset 3 and len 11,
                // the name spans 5..15, the port 16..17, and 18 is returned.
                val start = atypOffset + 2
                require(len > 0 && raw.size >= start + len + 2)
                portOffset = start + len
                host = String(raw.copyOfRange(start, portOffset), Charsets.UTF_8)
            }
            ATYP_IPV6 -> {
                portOffset = atypOffset + 17
                require(raw.size >= portOffset + 2)
                host = InetAddress.getByAddress(raw.copyOfRange(hostStart, portOffset)).hostAddress
                    ?: error("IPv6")
            }
            else -> error("неизвестный SOCKS5 ATYP")
        }
        val port = ((raw[portOffset].toInt() and 0xff) shl 8) or (raw[portOffset + 1].toInt() and 0xff)
        return Endpoint(host, port) to (portOffset + 2)
    }

    private fun parseIPv4(host: String): ByteArray? {
        val parts = host.split('.')
        if (parts.size != 4) return null
        // The return inside the map lambda exits parseIPv4 itself, so any non-numeric part sends
        // the host on to the IPv6 or domain branch.
        val numbers = parts.map { it.toIntOrNull() ?: return null }
        if (numbers.any { it !in 0..255 }) return null
        return ByteArray(4) { index -> numbers[index].toByte() }
    }

}
