package com.VeldaVan.cpstunnel.exclusions

import java.util.Base64

/**
 * Line-based format: text fields are Base64URL-encoded and joined by tab,
 * rules by LF, so the delimiters can't collide with domains, display names
 * or category text.
 */
object ManagedExclusionPolicyCodec {
    private fun enc(value: String): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(value.toByteArray(Charsets.UTF_8))

    private fun dec(value: String): String =
        String(Base64.getUrlDecoder().decode(value), Charsets.UTF_8)

    /**
     * The hash must be exactly 64 characters of lowercase hex; isValid lowercases it first, so
     * uppercase hex also passes.
     */
    private fun validHash(hash: String) = hash.length == 64 && hash.all {
        it in '0'..'9' || it in 'a'..'f'
    }

    fun isValid(policy: ManagedExclusionPolicy): Boolean {
        if (policy.revision < 0) return false
        // Besides the hash, a policy needs a non-negative revision, non-blank package names,
        // domains that normalize and parseable IP prefixes.
        if (!validHash(policy.hash.lowercase())) return false
        if (policy.applications.any { it.packageName.isBlank() }) return false
        if (policy.domains.any { DomainExclusionPolicy.normalizeUserDomain(it.domain) == null }) return false
        if (policy.ipPrefixes.any { !IpPrefixPolicy.isValidPrefix(it.prefix) }) return false
        return true
    }

    /** Higher revision wins. Equal revision must carry the same hash. */
    fun shouldAccept(
        current: ManagedExclusionPolicy?,
        incoming: ManagedExclusionPolicy,
    ): Boolean {
        if (!isValid(incoming)) return false
        val old = current ?: return true
        // With current at revision 5, incoming revision 4 is rejected, 5 is accepted only with an
        // equal hash, and 6 is accepted.
        if (incoming.revision < old.revision) return false
        if (incoming.revision == old.revision) return incoming.hash == old.hash
        return true
    }

    fun encode(policy: ManagedExclusionPolicy): String = buildString {
        appendLine("P\t${policy.revision}\t${policy.hash.lowercase()}")
        policy.applications.forEach {
            appendLine("A\t${it.id}\t${enc(it.packageName)}\t${enc(it.displayName)}\t${enc(it.category)}\t${if (it.enabled) 1 else 0}")
        }
        policy.domains.forEach {
            appendLine("D\t${it.id}\t${enc(it.domain)}\t${enc(it.displayName)}\t${if (it.includeSubdomains) 1 else 0}" +
                "\t${enc(it.category)}\t${if (it.enabled) 1 else 0}")
        }
        policy.ipPrefixes.forEach {
            appendLine("I\t${it.id}\t${enc(it.prefix)}\t${enc(it.displayName)}\t${enc(it.category)}\t${if (it.enabled) 1 else 0}")
        }
    }

    /**
     * Malformed input, such as a missing field or a bad number or Base64, makes decode throw;
     * runCatching turns that into null.
     */
    fun decode(raw: String?): ManagedExclusionPolicy? = runCatching {
        if (raw.isNullOrBlank()) return null
        // If there is no P line, revision stays -1, isValid fails and decode returns null. If
        // there are several, the last one wins.
        var revision = -1L
        var hash = ""
        val apps = mutableListOf<ManagedAppExclusion>()
        val domains = mutableListOf<ManagedDomainExclusion>()
        val prefixes = mutableListOf<ManagedIPExclusion>()
        raw.lineSequence().filter(String::isNotBlank).forEach { line ->
            val p = line.split('\t')
            // Lines with unknown tags are skipped. A missing enabled field counts as enabled.
            when (p.firstOrNull()) {
                "P" -> {
                    revision = p[1].toLong()
                    hash = p[2].lowercase()
                }
                "A" -> apps += ManagedAppExclusion(
                    id = p[1].toLong(),
                    packageName = dec(p[2]),
                    displayName = dec(p[3]),
                    category = dec(p[4]),
                    enabled = p.getOrNull(5) != "0",
                )
                "D" -> domains += ManagedDomainExclusion(
                    id = p[1].toLong(),
                    domain = dec(p[2]),
                    displayName = dec(p[3]),
                    includeSubdomains = p[4] == "1",
                    category = dec(p[5]),
                    enabled = p.getOrNull(6) != "0",
                )
                "I" -> prefixes += ManagedIPExclusion(
                    id = p[1].toLong(),
                    prefix = dec(p[2]),
                    displayName = dec(p[3]),
                    category = dec(p[4]),
                    enabled = p.getOrNull(5) != "0",
                )
            }
        }
        ManagedExclusionPolicy(revision, hash, apps, domains, prefixes).takeIf(::isValid)
    }.getOrNull()
}
