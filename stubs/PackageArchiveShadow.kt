// Stand-in for Android's APK reader behind PackageManager.getPackageArchiveInfo, which Robolectric
// does not run (it answers null for every APK file). It reads the APK given to it: package name
// and versionCode from its manifest through Robolectric's PackageParser, and its signer
// certificates from the APK's JAR (v1) signature, each entry verified as java.util.jar reads it.
// A test registers it with @Config(shadows = [PackageArchiveShadow::class]).
package stubs

import android.app.ApplicationPackageManager
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.io.File
import java.util.jar.JarFile
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowPackageParser
import org.robolectric.shadows.ShadowSigningInfo

@Implements(value = ApplicationPackageManager::class, isInAndroidSdk = false)
class PackageArchiveShadow : ShadowApplicationPackageManager() {
    @Implementation
    override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? {
        // The flags argument is ignored, so signingInfo is filled whenever the APK is signed;
        // Android fills it only when GET_SIGNING_CERTIFICATES is among the flags. Android also
        // fills applicationInfo, which stays null here.
        val parsed = runCatching { ShadowPackageParser.callParsePackage(File(archiveFilePath).toPath()) }.getOrNull() ?: return null
        // Every entry but META-INF must be signed by the same certificates; an unsigned APK has none.
        val signers = runCatching {
            JarFile(archiveFilePath, true).use { jar ->
                jar.entries().toList().filterNot { it.isDirectory || it.name.startsWith("META-INF/") }.map { entry ->
                    jar.getInputStream(entry).use { it.readBytes() }
                    entry.codeSigners?.map { it.signerCertPath.certificates.first().encoded.toList() }?.toSet().orEmpty()
                }.reduceOrNull { a, b -> if (a == b) a else emptySet() }.orEmpty()
            }
        }.getOrDefault(emptySet())
        return PackageInfo().apply {
            packageName = parsed.packageName
            longVersionCode = (parsed.mVersionCodeMajor.toLong() shl 32) or (parsed.mVersionCode.toLong() and 0xffffffffL)
            versionName = parsed.mVersionName
            if (signers.isNotEmpty()) {
                signingInfo = SigningInfo().also {
                    Shadow.extract<ShadowSigningInfo>(it).setSignatures(signers.map { cert -> Signature(cert.toByteArray()) }.toTypedArray())
                }
            }
        }
    }
}
