/*
 * Decides whether a host falls under an enabled domain exclusion, from managed and user rules
 * checked in that order. It normalizes rule domains and queried hosts the same way, and matches a
 * host that equals a rule domain or, when subdomains are included, ends with a dot plus that
 * domain.
 */
package com.VeldaVan.cpstunnel.exclusions

import java.net.IDN
import java.util.Locale

class DomainExclusionPolicy(
    managed: List<ManagedDomainExclusion>,
    users: List<UserDomainExclusion> = emptyList()
) {
    private data class Rule(val domain: String, val includeSubdomains: Boolean)

    /**
     * Managed rules come first, so when both lists match a host, matchingRule returns the managed
     * domain. Domains that fail normalization are dropped. distinct only merges entries with the
     * same domain and flag.
     */
    private val rules: List<Rule> = buildList {
        managed.filter(ManagedDomainExclusion::enabled)
            .mapNotNull { rule ->
                normalizeUserDomain(rule.domain)?.let { Rule(it, rule.includeSubdomains) }
            }
            .let(::addAll)
        users.filter(UserDomainExclusion::enabled)
            .mapNotNull { rule ->
                normalizeUserDomain(rule.domain)?.let { Rule(it, rule.includeSubdomains) }
            }
            .let(::addAll)
    }.distinct()

    fun matchingRule(host: String): String? {
        val normalized = normalizeHost(host) ?: return null
        // For the rule example.com with subdomains, "a.example.com" matches, but "badexample.com"
        // does not because of the leading dot.
        return rules.firstOrNull { rule ->
            normalized == rule.domain ||
                (rule.includeSubdomains && normalized.endsWith(".${rule.domain}"))
        }?.domain
    }

    fun matches(host: String): Boolean = matchingRule(host) != null

    companion object {
        /**
         * This matches one label of 1 to 63 lowercase letters, digits or hyphens that neither
         * starts nor ends with a hyphen.
         */
        private val label = Regex("^[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?$")
        private val ipv4 = Regex("""^\d{1,3}(?:\.\d{1,3}){3}$""")

        fun normalizeUserDomain(raw: String): String? = normalizeHost(raw)

        fun normalizeHost(raw: String): String? {
            // Example: " Example.COM. " becomes "example.com".
            val host = raw.trim().trimEnd('.').lowercase(Locale.ROOT)
            // This rejects URLs, paths, ports or IPv6 (':'), wildcards, whitespace and dotted IPv4
            // literals.
            if (host.isEmpty() || host.contains("//") || host.contains('/') || host.contains(':') ||
                host.contains('*') || host.any(Char::isWhitespace) || ipv4.matches(host)
            ) return null
            val ascii = runCatching { IDN.toASCII(host, IDN.USE_STD3_ASCII_RULES) }
                .getOrNull()?.lowercase(Locale.ROOT) ?: return null
            if (ascii.length > 253) return null
            val labels = ascii.split('.')
            // A name must have at least two labels, so single labels such as "localhost" are
            // rejected.
            if (labels.size < 2) return null
            // An empty label, as in "a..b", fails the label regex, so the whole host is rejected.
            return ascii.takeIf { labels.all(label::matches) }
        }
    }
}
