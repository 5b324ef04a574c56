// Stand-in for a Hysteria node's QUIC listener, which can't be had here. A UDP socket on 127.0.0.1
// that answers every QUIC long-header datagram with a Version Negotiation packet (as a QUIC server
// answers a version it does not support), which is what NodeLatencyProber times. Close it when done.
package stubs

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlin.concurrent.thread

class QuicProbeResponder : AutoCloseable {
    private val socket = DatagramSocket(0, InetAddress.getByName("127.0.0.1"))
    val port: Int get() = socket.localPort
    /** Datagrams answered so far. */
    @Volatile var answered = 0

    init {
        thread(isDaemon = true, name = "quic-probe-responder") {
            val buffer = ByteArray(2048)
            while (!socket.isClosed) runCatching {
                val packet = DatagramPacket(buffer, buffer.size)
                socket.receive(packet)
                versionNegotiation(buffer.copyOf(packet.length))?.let {
                    // Counted before sending, so a prober that got the reply sees it counted.
                    answered++
                    socket.send(DatagramPacket(it, it.size, packet.socketAddress))
                }
            }
        }
    }

    /** Echoes the connection IDs swapped, version 0, and QUIC v1 as the one supported version. */
    private fun versionNegotiation(datagram: ByteArray): ByteArray? {
        // Any long-header datagram is answered, whatever its version or size, even a Version
        // Negotiation packet or one under 1200 bytes; a QUIC server answers neither and handles v1
        // itself.
        if (datagram.size < 7 || datagram[0].toInt() and 0x80 == 0) return null
        val dcidLength = datagram[5].toInt() and 0xFF
        if (datagram.size < 7 + dcidLength) return null
        val dcid = datagram.copyOfRange(6, 6 + dcidLength)
        val scidLength = datagram[6 + dcidLength].toInt() and 0xFF
        if (datagram.size < 7 + dcidLength + scidLength) return null
        val scid = datagram.copyOfRange(7 + dcidLength, 7 + dcidLength + scidLength)
        return byteArrayOf(0x80.toByte(), 0, 0, 0, 0, scid.size.toByte()) + scid + byteArrayOf(dcid.size.toByte()) + dcid + byteArrayOf(0, 0, 0, 1)
    }

    override fun close() = socket.close()
}
