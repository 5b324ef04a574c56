/*
 * Builds a signed registration payload that identifies this installation to a service.
 * signedRegistration loads or creates an EC P-256 key pair in the Android Keystore under a fixed
 * alias, and reads or creates an installation ID in private shared preferences, so later calls
 * reuse both. Each call adds a fresh random nonce, a timestamp and truncated device details. The
 * private key then signs the UTF-8 canonical text of the unsigned payload with SHA256withECDSA.
 */
package com.VeldaVan.cpstunnel.device

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Locale
import java.util.UUID
import kotlin.text.Charsets

class DeviceIdentity(private val context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * nowUnix is in seconds, not milliseconds, and callers can pass it to fix the signed
     * timestamp.
     */
    fun signedRegistration(appVersion: String, nowUnix: Long = System.currentTimeMillis() / 1000): DeviceRegistrationPayload {
        val keyPair = loadOrCreateKeyPair()
        val installation = installationId()
        val publicKey = Base64.encodeToString(keyPair.public.encoded, Base64.NO_WRAP)
        val nonce = randomNonce()
        // Fields are truncated before the payload is built, so the signed canonical text uses the
        // truncated values.
        val model = Build.MODEL.orEmpty().take(160)
        val release = Build.VERSION.RELEASE.orEmpty().take(64)
        // A blank version becomes "unknown"; for example " 1.2 " becomes "1.2".
        val version = appVersion.trim().ifBlank { "unknown" }.take(64)
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            .orEmpty()
            .trim()
            .take(128)
        // A missing ANDROID_ID, or one shorter than four characters after trimming, throws
        // IllegalStateException before anything is signed.
        if (androidId.length < 4) error("Android device identity недоступен")
        val unsigned = DeviceRegistrationPayload(
            installationId = installation,
            publicKeySpki = publicKey,
            nonce = nonce,
            timestampUnix = nowUnix,
            platform = "android",
            deviceModel = model,
            osVersion = release,
            appVersion = version,
            androidId = androidId,
        )
        // The signature covers the payload's canonical text form.
        val signer = Signature.getInstance("SHA256withECDSA").apply {
            initSign(keyPair.private)
            update(unsigned.canonicalText().toByteArray(Charsets.UTF_8))
        }
        // The signature is computed over the unsigned payload and only then attached as unwrapped
        // Base64.
        return unsigned.withSignature(Base64.encodeToString(signer.sign(), Base64.NO_WRAP))
    }

    private fun installationId(): String {
        // A stored blank value counts as absent and is replaced.
        val current = prefs.getString(KEY_INSTALLATION_ID, null)?.trim().orEmpty()
        if (current.isNotBlank()) return current
        val generated = UUID.randomUUID().toString().lowercase(Locale.ROOT)
        // commit() writes synchronously, and a failed write throws rather than returning an ID
        // that the next call would regenerate.
        check(prefs.edit().putString(KEY_INSTALLATION_ID, generated).commit()) {
            "Не удалось сохранить installation identity"
        }
        return generated
    }

    private fun loadOrCreateKeyPair(): KeyPair {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getEntry(KEY_ALIAS, null) as? KeyStore.PrivateKeyEntry)?.let {
            // An existing key is reused, with its public key taken from the entry's certificate.
            return KeyPair(it.certificate.publicKey, it.privateKey)
        }
        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
        // The key is restricted to signing and verifying with SHA-256 digests on the secp256r1
        // curve.
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
        )
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .build()
        generator.initialize(spec)
        return generator.generateKeyPair()
    }

    private fun randomNonce(): String {
        val bytes = ByteArray(24)
        SecureRandom().nextBytes(bytes)
        // 24 random bytes always encode to exactly 32 URL-safe Base64 characters with no padding.
        return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    companion object {
        private const val PREFS = "cps_device_identity"
        private const val KEY_INSTALLATION_ID = "installation_id_v1"
        private const val KEY_ALIAS = "cpstunnel_device_identity_p256_v1"
    }
}
