/*
 * Defines how a plaintext token becomes an encrypted envelope string and how that envelope is
 * turned back into the token. The Throws list makes the keystore, key, certificate, padding and
 * I/O failures of decrypt visible to Java callers as checked exceptions.
 */
package com.VeldaVan.cpstunnel.config

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/**
 * Encrypts and decrypts the at-rest VPN token envelope.
 */
interface TokenCipher {
    /** Decrypts an envelope produced by [encrypt]. */
    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableKeyException::class,
        CertificateException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    /**
     * Callers must handle two failure paths: a thrown exception and a null result. Encrypt
     * declares no exceptions and its String return type can never be null.
     */
    fun decrypt(envelope: String): String?

    /** Encrypts [plaintext] into an envelope. */
    fun encrypt(plaintext: String): String
}
