/*
 * Decides how control API calls are routed and how their failures are handled: a relay preference
 * based on the active transport label, detection of authoritative 401/403 rejections, and whether
 * a failure should trigger a fallback.
 */
package com.VeldaVan.cpstunnel.network

import com.VeldaVan.cpstunnel.transport.FunctionsHttpException
import java.io.IOException

object ControlApiRoutePolicy {
    /**
     * The check trims the label and compares it without regard to case, so " обход " also matches.
     */
    fun preferRelayForActiveTransport(activeTransport: String): Boolean =
        activeTransport.trim().equals("Обход", ignoreCase = true)

    fun isAuthoritativeAccessRejection(failure: Throwable?): Boolean =
        failure is FunctionsHttpException && (failure.statusCode == 401 || failure.statusCode == 403)

    fun shouldFallback(failure: Throwable): Boolean =
        when (failure) {
            is IOException -> true
            is FunctionsHttpException -> when {
                // Auth and balance or quota checks come first, so a 429 or 5xx response that
                // carries quotaExceeded still gives false.
                failure.statusCode == 401 || failure.statusCode == 403 -> false
                failure.balanceExhausted || failure.quotaExceeded -> false
                failure.statusCode == 404 ||
                    failure.statusCode == 408 ||
                    failure.statusCode == 429 ||
                    failure.statusCode >= 500 -> true

                else -> false
            }

            else -> false
        }
}
