/*
 * Download stage plus byte counts.
 */
package com.VeldaVan.cpstunnel.updates

data class ClientUpdateProgress(
    val stage: ClientUpdateStage,
    val downloadedBytes: Long = 0L,
    val totalBytes: Long = 0L,
) {
    /**
     * Clamped and truncated: 999 of 1000 gives 99; unknown total gives 0.
     */
    val percent: Int get() = if (totalBytes <= 0L) 0 else ((downloadedBytes.coerceIn(0L, totalBytes) * 100L) / totalBytes).toInt()
}
