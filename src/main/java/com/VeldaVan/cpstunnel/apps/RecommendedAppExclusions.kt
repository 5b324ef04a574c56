/*
 * Marks packages as recommended exclusions by exact name or by prefix, and filters app lists down
 * to those matches.
 */
package com.VeldaVan.cpstunnel.apps

object RecommendedAppExclusions {
    private val exactPackages = setOf(
        "wb.partners",
        "ru.ozon.seller_app",
        "ru.ozon.fintech.finance",
        "ru.beru.android",
        "ru.yandex.disk",
        "ru.mail.cloud",
        "ru.mail.mailapp",
        "ru.ok.android",
        "ru.sovcomcard.halva.v1"
    )

    private val yandexPrefixes = listOf("ru.yandex.", "com.yandex.")

    fun isRecommended(packageName: String): Boolean {
        // Trimming and lowercasing first means " RU.OK.Android" becomes "ru.ok.android" and is
        // found in exactPackages.
        val normalized = packageName.trim().lowercase()
        if (normalized in exactPackages) return true
        return yandexPrefixes.any { prefix -> normalized.startsWith(prefix) }
    }

    fun match(apps: List<LaunchableApp>): List<LaunchableApp> =
        apps.filter { isRecommended(it.packageName) }
}
