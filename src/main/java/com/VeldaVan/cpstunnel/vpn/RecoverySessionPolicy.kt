/*
 * A candidate failure may be published only outside a stop and for the current generation.
 */
package com.VeldaVan.cpstunnel.vpn

object RecoverySessionPolicy {
    fun canPublishCandidateFailure(
        stopping: Boolean,
        currentGeneration: Long,
        runGeneration: Long,
    ): Boolean {
        return !stopping && currentGeneration == runGeneration
    }
}
