/*
 * Compares SHA-256 digests, filters event names and decides whether a release is newer, using only
 * strings and numbers.
 */
package com.VeldaVan.cpstunnel.updates

/** Centralizes security decisions that can be tested without Android's framework. */
object ClientUpdatePolicy {
    private val allowedEvents = setOf(
        "available",
        "download_started",
        "download_failed",
        "verified",
        "verify_failed",
        "install_prompted",
        "installed",
    )

    fun sameSha256(left: String, right: String): Boolean =
        normalizeSha256(left) == normalizeSha256(right)

    /**
     * Drops colons and case, so "AB:CD" equals "abcd"; spaces or other separators inside are kept.
     */
    fun normalizeSha256(value: String): String =
        value.trim().replace(":", "").lowercase()

    fun isAllowedEvent(event: String): Boolean = event.trim().lowercase() in allowedEvents

    fun shouldOffer(currentVersionCode: Long, releaseVersionCode: Long): Boolean =
        currentVersionCode >= 0L && releaseVersionCode > currentVersionCode
}
