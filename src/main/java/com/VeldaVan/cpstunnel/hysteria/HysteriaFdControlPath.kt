/*
 * Derives a short Unix socket path from a base directory and a hash of tag and nonce, and rejects
 * any path of 100 bytes or more.
 */
package com.VeldaVan.cpstunnel.hysteria

import java.security.MessageDigest

object HysteriaFdControlPath {
    const val MAX_PATH_BYTES: Int = 100

    fun build(
        baseDir: String,
        socketTag: String,
        nonce: Long
    ): String {
        val safeBase = baseDir.trimEnd('/')
        // Six SHA-256 bytes give twelve hex characters, so the file name is always "f-", then 12
        // characters, then ".sock".
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("$socketTag:$nonce".toByteArray(Charsets.UTF_8))
            .take(6)
            .joinToString(separator = "") { byte -> "%02x".format(byte) }
        val fullPath = "$safeBase/f-$digest.sock"
        // The length is counted in UTF-8 bytes, so non-ASCII characters in the base directory use
        // up more of the 100-byte budget.
        require(fullPath.toByteArray(Charsets.UTF_8).size < MAX_PATH_BYTES) {
            "Hysteria FD control Unix socket path is too long"
        }
        return fullPath
    }
}
