/*
 * Holds the default service URL; the function fallback always returns null.
 */
package com.VeldaVan.cpstunnel.config

object ClientDefaults {
    const val DEFAULT_SERVICE_URL = "https://api.service.example"

    fun initialFunctionFallback(serviceUrl: String): String? = null
}
