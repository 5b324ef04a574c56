/*
 * Runs the app's self-update flow under Robolectric against the control API stub: a release with a
 * freshly built, signed APK is published, the HOME tab finds it, and installing downloads it,
 * verifies it and hands it to Android's installer. The @Before step gives the installed package a
 * signer, which a release's signer must match. signedApk() builds a real APK with aapt and signs
 * it with JarSigner, so these tests need aapt and framework-res.apk at the path it names. events()
 * reads the update reports the stub received, which each test checks in order.
 */
package com.VeldaVan.cpstunnel

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings
import com.VeldaVan.cpstunnel.updates.ClientUpdateStore
import com.VeldaVan.cpstunnel.vpn.TunnelState
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.security.KeyStore
import java.util.zip.ZipFile
import jdk.security.jarsigner.JarSigner
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSigningInfo
import stubs.ControlApiStub
import stubs.PackageArchiveShadow

/** J25: the app's self-update from the HOME tab and the connect-time prompt, against the stub. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PackageArchiveShadow::class])
class UpdateJobsTest {
    private val app = AppHarness()
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * A new key pair per test; the installed package reports its certificate as its signer.
     */
    private val installedKey = HeldCertificate.Builder().build()

    @Before
    fun installedApp() {
        // The installed app carries its signer, as Android's package manager reports it.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signingInfo =
            SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature(installedKey.certificate.encoded))) }
    }

    @After
    fun close() = app.close()

    /** A small APK of this package built with aapt and signed (JAR signature) with [key]. */
    private fun signedApk(versionCode: Long, key: HeldCertificate): ByteArray {
        val dir = Files.createTempDirectory("apk").toFile()
        val manifest = File(dir, "AndroidManifest.xml").apply {
            writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.VeldaVan.cpstunnel" android:versionCode="$versionCode" android:versionName="0.8.73"/>""")
        }
        val unsigned = File(dir, "unsigned.apk")
        // -I links against the framework resources so the android: attributes resolve; -f
        // overwrites an existing output.
        val aapt = ProcessBuilder("aapt", "package", "-f", "-M", manifest.path, "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", unsigned.path)
        // A non-zero aapt exit fails the test here, before a missing file would.
        assertEquals(0, aapt.inheritIO().start().waitFor())
        // The key with its one certificate signs the APK with a JAR signature; a key other than
        // installedKey gives an APK whose signer differs from the installed one.
        val signer = JarSigner.Builder(KeyStore.PrivateKeyEntry(key.keyPair.private, arrayOf(key.certificate))).build()
        return ByteArrayOutputStream().also { out -> ZipFile(unsigned).use { signer.sign(it, out) } }.toByteArray()
    }

    private fun launchWithRelease(apk: ByteArray): ControlApiStub.Release {
        // Version code 115 is the one the tests pass to signedApk, and release.id names the cached
        // file.
        val release = app.stub.publishRelease(115, "0.8.73", apk)
        app.launch()
        assertTrue(app.settle { app.activity.settings.token.isNotBlank() })
        // Onboarding is open on this fresh install, so the skip button is always there.
        app.click("onboardingSkip")
        app.click("checkUpdate")
        // The update check is asynchronous, so this waits until the release is in the activity's
        // state.
        assertTrue(app.settle { app.activity.clientUpdateState.value.release != null })
        return release
    }

    private fun events(): List<String> = synchronized(app.stub) {
        // Each entry is its event, plus ":" and the detail when there is one, e.g.
        // "verify_failed:SIGNER_MISMATCH".
        app.stub.updateEvents.map { it.getString("event") + if (it.isNull("detail")) "" else ":" + it.getString("detail") }
    }

    @Test
    fun updateIsDownloadedVerifiedAndHandedToTheInstaller() {
        val apk = signedApk(115, installedKey)
        val release = launchWithRelease(apk)
        assertTrue("Доступно обновление 0.8.73" in app.texts())
        app.click("installUpdate")
        // Android first asks the user to allow installs from this app.
        val host = shadowOf(app.activity)
        // Install cannot go ahead yet: the app first starts Android's unknown-sources screen for
        // this package and waits for its result.
        assertTrue(app.settle { host.peekNextStartedActivityForResult() != null })
        val permission = host.nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, permission.action)
        assertEquals("package:com.VeldaVan.cpstunnel", permission.dataString)
        // Allowed before the result returns, so the app finds it can now request installs.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        host.receiveResult(permission, Activity.RESULT_OK, null)
        assertTrue(app.settle { host.peekNextStartedActivity() != null })
        val install = host.nextStartedActivity
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.action)
        // The installer reads the file through the provider, so the intent must grant read access
        // to the URI.
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The content URI names the verified APK under the FileProvider's client_updates path.
        assertEquals("content://com.VeldaVan.cpstunnel.client-update-provider/client_updates/cpstunnel-115-${release.id}.apk", install.dataString)
        // The verified file in the cache has exactly the published bytes.
        assertArrayEquals(apk, File(context.cacheDir, "client-updates/cpstunnel-115-${release.id}.apk").readBytes())
        assertTrue(app.settle { events().size == 3 })
        assertEquals(listOf("download_started", "verified", "install_prompted"), events())
        // One download with no Range header, recorded as null, since no partial file existed.
        assertEquals(listOf<String?>(null), app.stub.downloadRanges)

        // Android has installed it: the next start reports "installed" once and forgets the release.
        app.controller.pause().stop().destroy()
        // The restart reports version 115 installed, which is what makes the app send "installed"
        // and clear the pending release.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).longVersionCode = 115
        app.controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(app.settle { ClientUpdateStore(context).pendingReleaseId == 0L })
        assertEquals("installed", events().last())
    }

    @Test
    fun releaseSignedWithAnotherKeyEndsInVerifyFailed() {
        launchWithRelease(signedApk(115, HeldCertificate.Builder().build()))
        app.click("installUpdate")
        assertTrue(app.settle { "Подпись APK не совпадает с установленным TunFox" in app.texts() })
        assertEquals(listOf("download_started", "verify_failed:SIGNER_MISMATCH"), events())
        // A failed verify starts neither the permission screen nor the installer.
        assertNull(shadowOf(app.activity).nextStartedActivityForResult)
        assertNull(shadowOf(app.activity).nextStartedActivity)
        assertEquals(0L, ClientUpdateStore(context).pendingReleaseId)
    }

    @Test
    fun partialDownloadIsResumedWithRangeAndCheckedBySha256() {
        val apk = signedApk(115, installedKey)
        val release = launchWithRelease(apk)
        // The download is written to a .download file beside the final name and renamed only once
        // complete.
        val partial = File(context.cacheDir, "client-updates/cpstunnel-115-${release.id}.apk.download")
        partial.parentFile!!.mkdirs()
        // Bytes that are not the release's: the rest is appended, and SHA-256 rejects the whole.
        partial.writeBytes(ByteArray(100) { 7 })
        app.click("installUpdate")
        assertTrue(app.settle { "SHA-256 APK не совпадает" in app.texts() })
        assertEquals(listOf("download_started", "verify_failed:SHA256_MISMATCH"), events())
        // A failed hash check deletes the partial file, so a bad part is never resumed again.
        assertFalse(partial.exists())
        // The release's own first half: only the rest is fetched, and the APK verifies.
        partial.writeBytes(apk.copyOf(apk.size / 2))
        app.click("installUpdate")
        assertTrue(app.settle { "verified" in events() })
        // Only the missing tail is requested: for a 4000-byte APK the second range would be
        // "bytes=2000-".
        assertEquals(listOf("bytes=100-", "bytes=${apk.size / 2}-"), app.stub.downloadRanges)
    }

    @Test
    fun connectPromptOffersInstallNextConnectOrInAnHour() {
        launchWithRelease(signedApk(115, installedKey))
        // Declining the VPN disclosure stops this connect attempt, so the next power click prompts
        // again from DISCONNECTED.
        fun declineVpnDisclosure() {
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
            app.settle()
        }
        app.click("power")
        // The prompt closes and the connect goes ahead without an update.
        app.click("promptNextConnect")
        assertNull(app.node("promptNextConnect"))
        assertEquals(TunnelState.Status.CONNECTING, TunnelState.current().status)
        declineVpnDisclosure()
        // The next connect asks again; "in an hour" connects and stays quiet for that hour.
        app.click("power")
        app.click("promptInHour")
        assertEquals(TunnelState.Status.CONNECTING, TunnelState.current().status)
        // The snooze is set about an hour ahead; the 59-minute bound leaves room for time spent in
        // the test.
        assertTrue(ClientUpdateStore(context).snoozeUntilMillis > System.currentTimeMillis() + 59 * 60_000L)
        declineVpnDisclosure()
        app.click("power")
        // Within the snooze, power connects without showing the prompt.
        assertNull(app.node("promptInstall"))
        assertEquals(TunnelState.Status.CONNECTING, TunnelState.current().status)
        declineVpnDisclosure()
        // After the hour, "install" downloads the update instead of connecting.
        ClientUpdateStore(context).snoozeUntilMillis = System.currentTimeMillis() - 1
        app.click("power")
        app.click("promptInstall")
        assertTrue(app.settle { shadowOf(app.activity).peekNextStartedActivityForResult() != null })
        assertEquals(listOf("download_started", "verified"), events())
        // Choosing install leaves the tunnel DISCONNECTED instead of connecting.
        assertEquals(TunnelState.Status.DISCONNECTED, TunnelState.current().status)
    }
}
