/*
 * Classifies pipeline failures as recoverable or not, and gives the backoff delay for each retry
 * attempt.
 */
package com.VeldaVan.cpstunnel.vpn

import com.VeldaVan.cpstunnel.transport.FunctionsHttpException
import java.io.IOException

object PipelineRecoveryPolicy {
    fun shouldRecover(failure: Throwable): Boolean = when (failure) {
        is FunctionsHttpException -> when {
            // Carrier flags are checked first, so they recover even when quota, balance or auth
            // conditions are also set.
            failure.carrierDisabled || failure.carrierQuotaExceeded -> true
            failure.quotaExceeded || failure.balanceExhausted -> false
            failure.statusCode == 401 || failure.statusCode == 403 -> false
            // A missing session recovers only when no quota, balance, 401 or 403 case matched
            // above.
            failure.sessionNotFound -> true
            failure.statusCode == 408 || failure.statusCode == 429 || failure.statusCode >= 500 -> true
            else -> false
        }
        is IOException -> true
        else -> false
    }
    /**
     * Every attempt of 1 or more may retry, with no upper bound.
     */
    fun canRetry(attempt: Int): Boolean = attempt >= 1
    /**
     * Attempts below 1 count as 1. The delay doubles from 1 s to 8 s, then steps to 15 s and 30 s,
     * and stays at 60 s from attempt 7.
     */
    fun delayMillis(attempt: Int): Long = when (attempt.coerceAtLeast(1)) {
        1 -> 1_000L
        2 -> 2_000L
        3 -> 4_000L
        4 -> 8_000L
        5 -> 15_000L
        6 -> 30_000L
        else -> 60_000L
    }
}
