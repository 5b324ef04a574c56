// Part of the control-API stand-in (ControlApiStub.kt): its self-signed certificate for localhost
// and 127.0.0.1, and the JVM trust settings that make the project's unchanged HTTP clients accept
// it. Replaces the operator's publicly trusted certificate.
package stubs

import java.io.File
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

object ControlApiTls {
    private const val PASSWORD = "cpstunnel-stub"

    val certificate: HeldCertificate = HeldCertificate.Builder()
        .commonName("localhost")
        .addSubjectAlternativeName("localhost")
        .addSubjectAlternativeName("127.0.0.1")
        .build()

    val server: HandshakeCertificates = HandshakeCertificates.Builder().heldCertificate(certificate).build()

    /** The trust store file a separate JVM can be pointed at with -Djavax.net.ssl.trustStore. */
    val trustStore: File by lazy {
        val store = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("cpstunnel-stub", certificate.certificate)
        }
        File.createTempFile("cpstunnel-stub-trust", ".p12").apply {
            deleteOnExit()
            outputStream().use { store.store(it, PASSWORD.toCharArray()) }
        }
    }

    /**
     * Makes this JVM trust the stub's certificate: the default trust store (read by every
     * TrustManagerFactory initialised without a key store, which is what OkHttp's platform trust
     * manager does) and the default SSLContext.
     */
    @Synchronized fun trustInJvm() {
        if (System.getProperty("javax.net.ssl.trustStore") == trustStore.path) return
        System.setProperty("javax.net.ssl.trustStore", trustStore.path)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
        val client = HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build()
        SSLContext.setDefault(client.sslContext())
        HttpsURLConnection.setDefaultSSLSocketFactory(client.sslSocketFactory())
    }
}
