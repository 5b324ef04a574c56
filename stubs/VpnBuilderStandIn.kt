// Stand-in for the TUN device under Robolectric: a shadow of android.net.VpnService.Builder that
// records what the service asks for (addresses, routes, DNS, disallowed apps, underlying networks)
// and whose establish() hands out a descriptor of a temporary file instead of a TUN device. Tests register it
// with @Config(shadows = [VpnBuilderStandIn::class, TunDescriptorStandIn::class]).
// TunDescriptorStandIn mends Robolectric's ParcelFileDescriptor.dup(FileDescriptor), whose result
// has no file behind it, so its getFd() throws: here it reports the descriptor it wraps.
package stubs

import android.net.Network
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileDescriptor
import org.robolectric.shadows.ShadowParcelFileDescriptor
import org.robolectric.util.ReflectionHelpers
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class VpnBuilderStandIn {
    @RealObject lateinit var builder: VpnService.Builder
    private val config = mutableListOf<String>()

    @Implementation fun setSession(session: String) = record("session $session")
    @Implementation fun setMtu(mtu: Int) = record("mtu $mtu")
    /**
     * No argument is checked here, unlike Android, which throws for a malformed address or prefix,
     * an MTU below one, or an app that isn't installed.
     */
    @Implementation fun addAddress(address: String, prefix: Int) = record("address $address/$prefix")
    @Implementation fun addRoute(address: String, prefix: Int) = record("route $address/$prefix")
    @Implementation fun addDnsServer(address: String) = record("dns $address")
    @Implementation fun addDisallowedApplication(packageName: String) = record("disallow $packageName")
    @Implementation fun setUnderlyingNetworks(networks: Array<Network>?) = record("underlying ${networks?.size}")

    @Implementation
    fun establish(): ParcelFileDescriptor {
        established = config.toList()
        val device = File.createTempFile("tun", null).apply { deleteOnExit() }
        return ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE)
    }

    private fun record(line: String): VpnService.Builder = builder.also { config += line }

    companion object {
        /** The configuration of the last established TUN. */
        @Volatile var established: List<String> = emptyList()
    }
}

@Implements(ParcelFileDescriptor::class)
class TunDescriptorStandIn : ShadowParcelFileDescriptor() {
    @RealObject private lateinit var descriptor: ParcelFileDescriptor

    @Implementation
    override fun getFd(): Int = runCatching { super.getFd() }.getOrElse {
        ReflectionHelpers.getField(ReflectionHelpers.getField<FileDescriptor>(descriptor, "mFd"), "fd")
    }
}
