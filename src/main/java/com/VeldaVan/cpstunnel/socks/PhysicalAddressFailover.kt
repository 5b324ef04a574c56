package com.VeldaVan.cpstunnel.socks

import java.io.IOException

object PhysicalAddressFailover {

    /**
     * Tries every resolved candidate in order and returns the first success; if all fail,
     * the last failure is thrown.
     */
    fun <T, R> firstSuccessful(
        candidates: List<T>,
        attempt: (T) -> R,
    ): R {
        require(candidates.isNotEmpty()) { "No resolved addresses" }

        var lastFailure: IOException? = null
        for (candidate in candidates) {
            try {
                return attempt(candidate)
            } catch (exception: IOException) {
                lastFailure = exception
            }
        }

        throw lastFailure ?: IOException("No resolved address could be reached")
    }

    /**
     * Splits the total timeout across candidates, keeping each slice between 1.5 s and
     * the smaller of the total timeout and 4 s.
     */
    fun perCandidateTimeout(
        totalTimeoutMillis: Int,
        candidateCount: Int,
    ): Int {
        require(totalTimeoutMillis > 0)
        require(candidateCount > 0)
        if (totalTimeoutMillis <= 1_500) return totalTimeoutMillis

        val floor = 1_500
        val ceiling = minOf(totalTimeoutMillis, 4_000)
        return (totalTimeoutMillis / candidateCount).coerceIn(floor, ceiling)
    }
}
