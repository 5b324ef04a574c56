// Stand-in for Android's FD-passing control socket under Robolectric: a shadow of
// hysteria.HysteriaFdProtector. Robolectric has no filesystem LocalServerSocket with SCM_RIGHTS,
// and the Hysteria core stand-in opens no QUIC socket to protect, so start() binds nothing and
// returns a blank path, which makes HysteriaProcess leave quic.sockopts out of its YAML.
package stubs

import com.VeldaVan.cpstunnel.hysteria.HysteriaFdProtector
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(HysteriaFdProtector::class)
class FdProtectorStandIn {
    @Implementation fun start(): String = ""

    @Implementation fun close() = Unit
}
