package com.VeldaVan.cpstunnel.exclusions

import android.content.Context

class UserIpPrefixExclusionStore(context: Context) {
    private val prefs = context.getSharedPreferences("cps_tunnel", Context.MODE_PRIVATE)

    fun selected(): List<String> =
        prefs.getStringSet(KEY, emptySet()).orEmpty().filter(IpPrefixPolicy::isValidPrefix).sorted()

    fun save(prefixes: List<String>) {
        val normalized = prefixes.map { it.trim() }.filter(IpPrefixPolicy::isValidPrefix).toSet()
        if (!prefs.edit().putStringSet(KEY, normalized).commit()) {
            throw IllegalStateException("Не удалось сохранить исключения IP-адресов")
        }
    }

    companion object {
        private const val KEY = "user_ip_prefix_exclusions_v1"
    }
}
