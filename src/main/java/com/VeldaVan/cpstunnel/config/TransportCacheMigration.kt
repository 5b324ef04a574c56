/*
 * Turns a legacy URL and service URL pair into a Migrated value, or into null when the pair cannot
 * be carried over.
 */
package com.VeldaVan.cpstunnel.config

internal object TransportCacheMigration {
    data class Migrated(val url: String, val serviceUrl: String)

    fun fromLegacy(legacyUrl: String?, legacyServiceUrl: String?): Migrated? {
        val url = legacyUrl.orEmpty().trim()
        /**
         * Trailing slashes are dropped, so "x/" and "x" give the same serviceUrl.
         */
        val service = legacyServiceUrl.orEmpty().trim().trimEnd('/')
        /**
         * A blank service, or a url that fails ClientConfigValidator.isValidFunctionUrl, gives
         * null.
         */
        return if (service.isNotEmpty() && ClientConfigValidator.isValidFunctionUrl(url)) {
            Migrated(url = url, serviceUrl = service)
        } else {
            null
        }
    }
}
