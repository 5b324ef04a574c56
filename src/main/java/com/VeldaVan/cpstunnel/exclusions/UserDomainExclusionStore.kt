/*
 * Keeps the user's domain exclusions as a string set in the shared preferences file. Each rule is
 * one Base64URL string of the domain and two flags joined by tabs. Domains are normalized when
 * saved and again when read back.
 */
package com.VeldaVan.cpstunnel.exclusions

import android.content.Context
import java.util.Base64

class UserDomainExclusionStore(context: Context) {
    private val prefs = context.getSharedPreferences("cps_tunnel", Context.MODE_PRIVATE)

    fun selected(): List<UserDomainExclusion> =
        prefs.getStringSet(KEY, emptySet()).orEmpty().mapNotNull(::decode).sortedBy { it.domain }

    fun save(rules: List<UserDomainExclusion>) {
        // Rules whose domain does not normalize are dropped. For domains that normalize to the
        // same value, distinctBy keeps the first rule.
        val normalized = rules.mapNotNull { rule ->
            DomainExclusionPolicy.normalizeUserDomain(rule.domain)?.let { rule.copy(domain = it) }
        }.distinctBy { it.domain }
        // The whole set is replaced. If the commit fails, an IllegalStateException is thrown.
        if (!prefs.edit().putStringSet(KEY, normalized.map(::encode).toSet()).commit()) {
            throw IllegalStateException("Не удалось сохранить исключения сайтов")
        }
    }

    private fun encode(v: UserDomainExclusion): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(
            "${v.domain}\t${if (v.includeSubdomains) 1 else 0}\t${if (v.enabled) 1 else 0}"
                .toByteArray(Charsets.UTF_8),
        )

    /**
     * Entries that fail to decode or normalize return null and are skipped by selected. Missing
     * flags default to true.
     */
    private fun decode(raw: String): UserDomainExclusion? = runCatching {
        val p = String(Base64.getUrlDecoder().decode(raw), Charsets.UTF_8).split('\t')
        UserDomainExclusion(
            DomainExclusionPolicy.normalizeUserDomain(p[0])
                ?: return null,
            p.getOrNull(1) != "0",
            p.getOrNull(2) != "0",
        )
    }.getOrNull()

    companion object {
        private const val KEY = "user_domain_exclusions_v1"
    }
}
