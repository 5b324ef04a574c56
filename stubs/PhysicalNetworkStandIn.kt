// Stand-in for a physical network under Robolectric: a shadow of android.net.Network (extending
// Robolectric's, which records bound sockets). getAllByName and getByName answer every host with
// this machine's loopback address, so bypassed traffic stays on 127.0.0.1 (Android's
// InetAddress.getAllByNameOnNet and getByNameOnNet, which the real methods call, are not in the
// JVM). openConnection replaces the network's own HTTP stack: a host reaches a site only if a
// test put it into `sites` (host -> port of a plain-HTTP server on 127.0.0.1), as on a mobile
// network that lets only some addresses through; any other host fails to connect.
package stubs

import android.net.Network
import java.net.ConnectException
import java.net.InetAddress
import java.net.URL
import java.net.URLConnection
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork

@Implements(Network::class)
class PhysicalNetworkStandIn : ShadowNetwork() {
    @Implementation
    fun getAllByName(host: String): Array<InetAddress> = arrayOf(InetAddress.getByName("127.0.0.1"))

    @Implementation
    fun getByName(host: String): InetAddress = getAllByName(host).first()

    @Implementation
    fun openConnection(url: URL): URLConnection {
        // This fails in openConnection itself; Android's openConnection only creates the
        // connection, so an unreachable host fails later, on connect.
        val port = sites[url.host] ?: throw ConnectException("${url.host} is not reachable on this network")
        // An https URL gets a plain HttpURLConnection, not an HttpsURLConnection.
        return URL("http", "127.0.0.1", port, url.file).openConnection()
    }

    companion object {
        val sites = ConcurrentHashMap<String, Int>()
    }
}
