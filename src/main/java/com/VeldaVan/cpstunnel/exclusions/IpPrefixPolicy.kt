/*
 * Decides whether a host written as a literal IPv4 or IPv6 address lies inside a configured CIDR
 * prefix. Enabled managed prefixes, then user prefixes, are parsed once into rules whose network
 * bytes have host bits cleared. Entries that fail to parse are dropped, and repeated texts,
 * compared case-insensitively, keep the first. matchingRule parses the host the same way and
 * returns the text of the first same-family rule whose leading bits agree.
 */
package com.VeldaVan.cpstunnel.exclusions

import java.net.Inet6Address
import java.net.InetAddress

class IpPrefixPolicy(
    prefixes: List<ManagedIPExclusion>,
    userPrefixes: List<String> = emptyList(),
) {
    private data class Rule(
        val prefix: String,
        val network: ByteArray,
        val prefixBits: Int,
    )

    /**
     * Managed entries come first, so on a duplicate text the managed one survives and is tried
     * first.
     */
    private val rules: List<Rule> = (
        prefixes.asSequence()
            .filter { it.enabled }
            .map { it.prefix } +
            userPrefixes.asSequence()
        )
        .mapNotNull(::parseRule)
        .distinctBy { it.prefix.lowercase() }
        .toList()

    fun matchingRule(host: String): String? {
        // Hostnames and zoned addresses do not parse, so they never match.
        val address = parseLiteralAddress(host) ?: return null
        return rules
            .firstOrNull { it.network.size == address.size && prefixMatches(address, it.network, it.prefixBits) }
            ?.prefix
    }

    fun matches(host: String): Boolean = matchingRule(host) != null

    companion object {
        private val ipv4 = Regex("""^\d{1,3}(?:\.\d{1,3}){3}$""")

        fun isValidPrefix(raw: String): Boolean = parseRule(raw) != null

        private fun parseRule(raw: String): Rule? {
            val trimmed = raw.trim()
            val slash = trimmed.lastIndexOf('/')
            if (slash <= 0 || slash == trimmed.lastIndex) return null
            val address = parseLiteralAddress(trimmed.substring(0, slash)) ?: return null
            val bits = trimmed.substring(slash + 1).toIntOrNull() ?: return null
            if (bits !in 0..(address.size * 8)) return null
            val network = address.copyOf()
            maskHostBits(network, bits)
            return Rule(trimmed, network, bits)
        }

        private fun parseLiteralAddress(raw: String): ByteArray? {
            val value = raw.trim().removeSurrounding("[", "]")
            if (value.isEmpty() || value.contains('%')) return null
            return if (ipv4.matches(value)) {
                // The regex admits three-digit parts like 300, so the range check rejects them;
                // return null exits the whole function.
                value.split('.').map { part ->
                    part.toIntOrNull()?.takeIf { number -> number in 0..255 }?.toByte() ?: return null
                }.toByteArray()
            } else {
                if (!value.contains(':')) return null
                runCatching { InetAddress.getByName(value) }
                    .getOrNull()
                    ?.takeIf { it is Inet6Address }
                    ?.address
            }
        }

        // Clears every bit after the first prefixBits bits.
        private fun maskHostBits(bytes: ByteArray, prefixBits: Int) {
            var remainingBits = prefixBits
            for (index in bytes.indices) {
                val keepBits = remainingBits.coerceIn(0, 8)
                // Example: keepBits 3 gives 0xff shl 5 = 0x1fe0, masked to 0xe0.
                val mask = if (keepBits == 0) 0 else (0xff shl (8 - keepBits)).and(0xff)
                bytes[index] = bytes[index].toInt().and(mask).toByte()
                remainingBits -= keepBits
            }
        }

        private fun prefixMatches(address: ByteArray, network: ByteArray, prefixBits: Int): Boolean {
            var remainingBits = prefixBits
            for (index in address.indices) {
                if (remainingBits <= 0) return true
                val bits = remainingBits.coerceAtMost(8)
                val mask = if (bits == 8) 0xff else (0xff shl (8 - bits)).and(0xff)
                if (address[index].toInt().and(mask) != network[index].toInt().and(mask)) return false
                remainingBits -= bits
            }
            return true
        }
    }
}
