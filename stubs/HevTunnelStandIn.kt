// Stand-in for hev-socks5-tunnel's native library (libhev-socks5-tunnel.so) under Robolectric: a
// shadow of vpn.TProxyService, registered by tests with @Config(shadows = [HevTunnelStandIn::class]).
// Start records the config path and TUN fd and reads socks5.port from the YAML it is given; stop
// forgets them; openFlow() plays an app's TCP flow leaving the TUN (a SOCKS5 CONNECT to that port,
// as hev makes it) and the stats count that flow's packets and bytes.
package stubs

import com.VeldaVan.cpstunnel.protocol.Endpoint
import com.VeldaVan.cpstunnel.socks.UpstreamSocksClient
import com.VeldaVan.cpstunnel.vpn.TProxyService
import java.io.File
import java.net.Socket
import java.util.concurrent.atomic.AtomicLongArray
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(TProxyService::class)
class HevTunnelStandIn {
    class Flow(private val socket: Socket) : AutoCloseable {
        fun send(data: ByteArray) {
            socket.getOutputStream().write(data)
            stats.incrementAndGet(0)
            stats.addAndGet(1, data.size.toLong())
        }

        fun receive(size: Int): ByteArray = ByteArray(size).also {
            java.io.DataInputStream(socket.getInputStream()).readFully(it)
            stats.incrementAndGet(2)
            stats.addAndGet(3, size.toLong())
        }

        override fun close() = socket.close()
    }

    companion object {
        private val stats = AtomicLongArray(4)
        @Volatile var fd: Int = -1
        @Volatile var socksPort: Int = 0

        @JvmStatic @Implementation
        fun TProxyStartService(configPath: String, fd: Int) {
            val lines = File(configPath).readLines()
            socksPort = lines.dropWhile { it != "socks5:" }.first { it.trim().startsWith("port:") }.substringAfter(':').trim().toInt()
            this.fd = fd
            // A started tunnel counts from zero, as hev's own counters do.
            for (i in 0 until stats.length()) stats.set(i, 0)
        }

        @JvmStatic @Implementation
        fun TProxyStopService() {
            socksPort = 0
            fd = -1
        }

        @JvmStatic @Implementation
        fun TProxyGetStats(): LongArray = LongArray(4) { stats.get(it) }

        fun openFlow(destination: Endpoint): Flow {
            check(socksPort > 0) { "hev is not running" }
            return Flow(UpstreamSocksClient("127.0.0.1", socksPort, 5_000).connectTcp(destination))
        }
    }
}
