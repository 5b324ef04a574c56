/*
 * Sends a named client update event for a release, with its detail text, through the control API.
 * It also sends the app's version code, and failures come back as a Result instead of being
 * thrown.
 */
package com.VeldaVan.cpstunnel

import com.VeldaVan.cpstunnel.updates.ClientUpdateRelease

internal suspend fun MainActivity.reportClientUpdateEvent(
    token: String,
    release: ClientUpdateRelease,
    event: String,
    detail: String,
): Result<Unit> = runCatching {
    executeControlApi(token) { client ->
        client.clientUpdateEvent(
            releaseId = release.releaseId,
            versionCode = appVersionCode,
            event = event,
            detail = detail,
        )
    }
}
