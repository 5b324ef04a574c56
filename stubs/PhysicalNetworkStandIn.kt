// Stand-in for name resolution on a physical network under Robolectric: a shadow of
// android.net.Network (extending Robolectric's, which records bound sockets) whose getAllByName
// answers every host with this machine's loopback address, so bypassed traffic stays on 127.0.0.1.
// Android's InetAddress.getAllByNameOnNet, which the real method calls, is not in the JVM.
package stubs

import android.net.Network
import java.net.InetAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork

@Implements(Network::class)
class PhysicalNetworkStandIn : ShadowNetwork() {
    @Implementation
    fun getAllByName(host: String): Array<InetAddress> = arrayOf(InetAddress.getByName("127.0.0.1"))
}
