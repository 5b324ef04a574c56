/*
 * Keeps the token in storage only as an encrypted envelope and clears any plaintext legacy copy.
 * read runs migrateLegacy first, so a legacy value is encrypted on first access. It returns an
 * empty string when nothing is stored or decryption fails. write trims the value, and a blank
 * value removes the envelope.
 */
package com.VeldaVan.cpstunnel.config

internal class SecureTokenRepository(
    private val storage: TokenStorage,
    private val cipher: TokenCipher
) {

    fun migrateLegacy() {
        // An existing envelope takes precedence: the legacy value is dropped without being
        // encrypted.
        if (!storage.envelope.isNullOrBlank()) {
            storage.legacy = null
            return
        }
        val legacy = storage.legacy.orEmpty().trim()
        if (legacy.isNotEmpty()) {
            storage.envelope = cipher.encrypt(legacy)
        }
        storage.legacy = null
    }

    fun read(): String {
        migrateLegacy()
        val encrypted = storage.envelope ?: return ""
        return runCatching { cipher.decrypt(encrypted) }.getOrNull().orEmpty()
    }

    fun write(value: String) {
        val trimmed = value.trim()
        storage.envelope = if (trimmed.isEmpty()) null else cipher.encrypt(trimmed)
        storage.legacy = null
    }
}
