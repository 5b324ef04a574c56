/*
 * Reports a verified event for the release to the control API, tagged with the release id and the
 * app's current version code.
 */
package com.VeldaVan.cpstunnel

import com.VeldaVan.cpstunnel.updates.ClientUpdateRelease

internal fun MainActivity.installClientUpdateVerified(
    token: String,
    release: ClientUpdateRelease,
): Result<Unit> = runCatching {
    executeControlApi(token) {
        clientUpdateEvent(
            releaseId = release.releaseId,
            versionCode = appVersionCode,
            event = "verified",
        )
    }
}
