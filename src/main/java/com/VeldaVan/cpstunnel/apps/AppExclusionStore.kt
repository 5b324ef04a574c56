/*
 * Saves the user's chosen exclusions in private shared preferences and strips blanks and the app's
 * own package on both read and write.
 */
package com.VeldaVan.cpstunnel.apps

import android.content.Context

class AppExclusionStore(context: Context) {
    private val prefs = context.getSharedPreferences("cps_tunnel", Context.MODE_PRIVATE)

    fun selected(): Set<String> = prefs.getStringSet(KEY, emptySet())
        ?.filter { it.isNotBlank() && it != AppExclusionPolicy.SELF_PACKAGE }
        ?.toSet()
        .orEmpty()

    fun save(packages: Set<String>) {
        val cleaned = packages.filter { it.isNotBlank() && it != AppExclusionPolicy.SELF_PACKAGE }.toSet()
        // commit() writes synchronously, and if it returns false, check throws
        // IllegalStateException.
        check(prefs.edit().putStringSet(KEY, cleaned).commit()) { "Не удалось сохранить исключения приложений" }
    }

    companion object {
        private const val KEY = "app_exclusions_v1"
    }
}
