/*
 * Carries an HTTP status code with an optional error code and quota snapshot, and derives flags
 * from them so callers can branch on the cause.
 */
package com.VeldaVan.cpstunnel.transport

import com.VeldaVan.cpstunnel.vpn.MonthlyQuotaSnapshot

class FunctionsHttpException(
    val statusCode: Int,
    message: String,
    val errorCode: String? = null,
    val quota: MonthlyQuotaSnapshot? = null
) : Exception(message) {
    val quotaExceeded: Boolean get() = errorCode == ERROR_TRAFFIC_QUOTA_EXCEEDED
    val balanceExhausted: Boolean get() = errorCode == ERROR_BALANCE_EXHAUSTED
    /**
     * Also true for a bare 404 whose error code is null or blank; a 404 carrying any other code
     * gives false.
     */
    val sessionNotFound: Boolean get() = errorCode == ERROR_SESSION_NOT_FOUND || (statusCode == 404 && errorCode.isNullOrBlank())
    val carrierDisabled: Boolean get() = errorCode == ERROR_CARRIER_DISABLED
    val carrierQuotaExceeded: Boolean get() = errorCode == ERROR_CARRIER_QUOTA_EXCEEDED
    val globalFreeRelayExhausted: Boolean get() = errorCode == ERROR_GLOBAL_FREE_RELAY_EXHAUSTED
    /**
     * Needs status 408, 429 or 5xx and none of the five quota or carrier codes; for example 503
     * with CARRIER_DISABLED is not retryable, while 503 with SESSION_NOT_FOUND is.
     */
    val retryable: Boolean
        get() = !quotaExceeded &&
            !balanceExhausted &&
            !carrierDisabled &&
            !carrierQuotaExceeded &&
            !globalFreeRelayExhausted &&
            (statusCode == 408 || statusCode == 429 || statusCode >= 500)
    /**
     * These strings are matched exactly and case-sensitively against errorCode.
     */
    companion object {
        const val ERROR_SESSION_NOT_FOUND = "SESSION_NOT_FOUND"
        const val ERROR_TRAFFIC_QUOTA_EXCEEDED = "TRAFFIC_QUOTA_EXCEEDED"
        const val ERROR_BALANCE_EXHAUSTED = "BALANCE_EXHAUSTED"
        const val ERROR_CARRIER_DISABLED = "CARRIER_DISABLED"
        const val ERROR_CARRIER_QUOTA_EXCEEDED = "CARRIER_QUOTA_EXCEEDED"
        const val ERROR_GLOBAL_FREE_RELAY_EXHAUSTED = "FREE_RELAY_GLOBAL_TIER_EXHAUSTED"
    }
}
