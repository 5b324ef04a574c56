/*
 * Picks the function URL to connect with: the trimmed cached URL if it is valid, otherwise the
 * trimmed fallback if it is valid, otherwise null.
 */
package com.VeldaVan.cpstunnel.provisioning

import com.VeldaVan.cpstunnel.config.ClientConfigValidator

object ConnectionPlan {
    fun functionForConnect(cachedFunction: String?, fallbackFunction: String?): String? {
        val cached = cachedFunction?.trim()
        if (cached != null && ClientConfigValidator.isValidFunctionUrl(cached)) return cached
        val fallback = fallbackFunction?.trim()
        if (fallback != null && ClientConfigValidator.isValidFunctionUrl(fallback)) return fallback
        return null
    }
}
