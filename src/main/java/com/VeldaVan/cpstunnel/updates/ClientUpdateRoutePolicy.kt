/*
 * Decides from a thrown failure whether an update download should be retried directly.
 */
package com.VeldaVan.cpstunnel.updates

object ClientUpdateRoutePolicy {
  fun shouldRetryDirect(failure: Throwable): Boolean {
    // Only a ClientUpdateException with event download_failed qualifies; for example, HTTP_503
    // returns true while HTTP_404 returns false.
    val exception = failure as? ClientUpdateException ?: return false
    if (exception.event != "download_failed") return false
    return exception.code in setOf(
      "NETWORK_OR_IO",
      "NO_DOWNLOAD_SOURCE",
      "HTTP_408",
      "HTTP_429",
      "HTTP_500",
      "HTTP_502",
      "HTTP_503",
      "HTTP_504",
    )
  }
}
