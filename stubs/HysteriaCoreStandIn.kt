// Stand-in for the Hysteria 2 client core (libhysteria.so, an executable in the APK's native
// library folder, run by hysteria.HysteriaProcess as `libhysteria.so client -c <yaml>`).
// install() writes a `#!/bin/sh` launcher named libhysteria.so into nativeLibraryDir that starts
// main() below in a JVM. main() reads the YAML, serves SOCKS5 (no auth, CONNECT and UDP ASSOCIATE)
// on socks5.listen and relays for real. It never leaves this machine: a destination that is not a
// loopback address (a node's egress, e.g. the readiness probe's 1.1.1.1:443) is sent to the
// 127.0.0.1 port given by -Dhysteria.standin.egressPort. fdControlUnixSocket is ignored.
package stubs

import android.content.Context
import com.VeldaVan.cpstunnel.protocol.Endpoint
import com.VeldaVan.cpstunnel.socks.SocksCodec
import java.io.DataInputStream
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

object HysteriaCoreStandIn {
    /** Puts the launcher where HysteriaProcess looks; the core's egress goes to 127.0.0.1:[egressPort]. */
    fun install(context: Context, egressPort: Int) {
        val info = context.applicationInfo
        val dir = File(info.nativeLibraryDir ?: File(context.cacheDir, "native-libs").path).apply { mkdirs() }
        info.nativeLibraryDir = dir.path
        val java = File(System.getProperty("java.home"), "bin/java").path
        File(dir, "libhysteria.so").apply {
            writeText(
                "#!/bin/sh\nexec '$java' -Dhysteria.standin.egressPort=$egressPort -cp '${System.getProperty("java.class.path")}' " +
                    "stubs.HysteriaCoreStandInKt \"$@\"\n",
            )
            setExecutable(true)
        }
    }
}

fun main(args: Array<String>) {
    // Only socks5.listen is read from the config: the server, auth and other keys a real Hysteria
    // client uses to dial its node over QUIC are ignored, so no node is ever contacted.
    val yaml = File(args[args.indexOf("-c") + 1]).readLines()
    val listen = yaml.dropWhile { it != "socks5:" }.first { it.trim().startsWith("listen:") }.substringAfter("listen:").trim()
    val egressPort = System.getProperty("hysteria.standin.egressPort").toInt()
    val server = ServerSocket()
    server.bind(InetSocketAddress(InetAddress.getByName(listen.substringBeforeLast(':')), listen.substringAfterLast(':').toInt()))
    println("stand-in core: ${yaml.first()} socks5 on $listen")
    while (true) {
        val client = server.accept()
        thread(isDaemon = true) { runCatching { client.use { serve(it, egressPort) } } }
    }
}

private fun target(endpoint: Endpoint, egressPort: Int): InetSocketAddress =
    if (endpoint.host == "127.0.0.1" || endpoint.host == "localhost") {
        InetSocketAddress("127.0.0.1", endpoint.port)
    } else {
        InetSocketAddress("127.0.0.1", egressPort)
    }

private fun serve(client: Socket, egressPort: Int) {
    val input = DataInputStream(client.getInputStream())
    val output = client.getOutputStream()
    input.readFully(ByteArray(input.readUnsignedShort() and 0xff))
    // Always selects method 0 (no authentication) without looking at the offered methods, while
    // the real core's SOCKS5 listener asks for a username and password when socks5 credentials are
    // set in its config.
    output.write(byteArrayOf(5, 0))
    val header = ByteArray(4).also(input::readFully)
    val length = when (header[3].toInt()) { 1 -> 4; 4 -> 16; else -> input.readUnsignedByte() }
    val domainLength = if (header[3].toInt() == 3) byteArrayOf(length.toByte()) else byteArrayOf()
    val request = SocksCodec.parseRequest(header + domainLength + ByteArray(length + 2).also(input::readFully))
    if (request.command == 1) {
        Socket().use { remote ->
            remote.connect(target(request.endpoint, egressPort), 5_000)
            output.write(byteArrayOf(5, 0, 0, 1, 127, 0, 0, 1, 0, 0))
            thread(isDaemon = true) { runCatching { remote.getInputStream().copyTo(output) }; runCatching { client.shutdownOutput() } }
            runCatching { input.copyTo(remote.getOutputStream()) }
        }
        return
    }
    // UDP ASSOCIATE: one relay socket towards the client, one towards the destinations.
    DatagramSocket(InetSocketAddress("127.0.0.1", 0)).use { relay ->
        DatagramSocket().use { egress ->
            output.write(byteArrayOf(5, 0, 0) + SocksCodec.encodeAddress(Endpoint("127.0.0.1", relay.localPort)))
            val sources = HashMap<InetSocketAddress, Endpoint>()
            var peer: java.net.SocketAddress? = null
            thread(isDaemon = true) {
                val buffer = ByteArray(65_535)
                while (true) {
                    val packet = DatagramPacket(buffer, buffer.size)
                    if (runCatching { relay.receive(packet) }.isFailure) break
                    peer = packet.socketAddress
                    val parsed = SocksCodec.parseUdpPacket(packet.data.copyOf(packet.length))
                    val to = target(parsed.endpoint, egressPort)
                    synchronized(sources) { sources[to] = parsed.endpoint }
                    egress.send(DatagramPacket(parsed.data, parsed.data.size, to))
                }
            }
            thread(isDaemon = true) {
                val buffer = ByteArray(65_535)
                while (true) {
                    val packet = DatagramPacket(buffer, buffer.size)
                    if (runCatching { egress.receive(packet) }.isFailure) break
                    val source = synchronized(sources) { sources[packet.socketAddress] } ?: continue
                    val reply = SocksCodec.buildUdpPacket(source, packet.data.copyOf(packet.length))
                    peer?.let { relay.send(DatagramPacket(reply, reply.size, it)) }
                }
            }
            while (input.read() >= 0) Unit
        }
    }
}
