/*
 * Packs a set of SSIDs into one string. Each SSID is normalized, deduplicated and sorted, then its
 * UTF-8 bytes are written as unpadded URL-safe Base64, joined by '.', a character the URL-safe
 * alphabet never produces.
 */
package com.VeldaVan.cpstunnel.network

import java.util.Base64
import java.util.LinkedHashSet

object TrustedWifiSsidCodec {
    fun encode(values: Collection<String>): String = values.asSequence()
        .mapNotNull(TrustedWifiPolicy::normalizeSsid)
        .distinct()
        .sorted()
        .joinToString(".") {
            Base64.getUrlEncoder().withoutPadding()
                .encodeToString(it.toByteArray(Charsets.UTF_8))
        }

    /**
     * Blank input gives an empty set. Parts that fail to decode or normalize to null are skipped
     * one by one. The LinkedHashSet collapses duplicates and keeps the encoded order.
     */
    fun decode(raw: String): Set<String> {
        if (raw.isBlank()) return emptySet()
        return raw.split('.').asSequence().mapNotNull { part ->
            runCatching {
                TrustedWifiPolicy.normalizeSsid(
                    String(Base64.getUrlDecoder().decode(part), Charsets.UTF_8)
                )
            }.getOrNull()
        }.toCollection(LinkedHashSet())
    }
}
