/*
 * Downloads and verifies a client update APK for the activity, and any failure becomes the Result
 * failure. It first reports a download_started event. It then picks a route from the tunnel
 * status: a carrier-routed installer when connected, a plain installer otherwise. Each progress
 * value is written into clientUpdateState on the UI thread. If the carrier route fails and the
 * route policy allows it, the download resets its progress and tries once more over the plain
 * installer.
 */
package com.VeldaVan.cpstunnel

import com.VeldaVan.cpstunnel.updates.ClientUpdateException
import com.VeldaVan.cpstunnel.updates.ClientUpdateInstaller
import com.VeldaVan.cpstunnel.updates.ClientUpdateProgress
import com.VeldaVan.cpstunnel.updates.ClientUpdateRelease
import com.VeldaVan.cpstunnel.updates.ClientUpdateRoutePolicy
import com.VeldaVan.cpstunnel.updates.ClientUpdateStage
import com.VeldaVan.cpstunnel.vpn.TunnelState

import java.io.File

internal suspend fun MainActivity.downloadClientUpdate(
    release: ClientUpdateRelease,
    token: String,
): Result<File> = runCatching {
    // Reporting the start of the download is best effort; a failure does not stop the download.
    runCatching {
        executeControlApi(token) { client ->
            client.clientUpdateEvent(
                releaseId = release.releaseId,
                versionCode = appVersionCode,
                event = "download_started",
            )
        }
    }

    // Download through the active carrier's SOCKS route while the tunnel is connected,
    // otherwise over the direct network.
    val tunnelConnected = TunnelState.current().status == TunnelState.Status.CONNECTED
    TunnelState.recordDiagnostic(
        "UPDATE",
        "APK download route=" + (if (tunnelConnected) {
            "active-carrier-socks"
        } else {
            "direct"
        }) + "; transport=${TunnelState.current().transport}",
    )
    // Posts each progress value through runOnUiThread, so clientUpdateState is only written there;
    // message and progress change together in one copy.
    val progress: (ClientUpdateProgress) -> Unit = { value ->
        runOnUiThread {
            clientUpdateState.value = clientUpdateState.value.copy(
                message = clientUpdateProgressMessage(value),
                progress = value,
            )
        }
    }
    // Both routes share this call, with the same release, token, current version code and service
    // URL; only the installer differs.
    fun downloadWith(installer: ClientUpdateInstaller): File = installer.downloadAndVerify(
        release = release,
        token = token,
        currentVersionCode = appVersionCode,
        trustedServiceUrl = settings.serviceUrl,
        onProgress = progress,
    )
    if (tunnelConnected) {
        try {
            downloadWith(ClientUpdateInstaller.viaLocalCarrier(this@downloadClientUpdate))
        } catch (error: ClientUpdateException) {
            // Errors the policy rejects, and any exception that is not a ClientUpdateException,
            // escape to the outer runCatching without a direct retry.
            if (!ClientUpdateRoutePolicy.shouldRetryDirect(error)) throw error
            TunnelState.recordDiagnostic(
                "UPDATE",
                "Active-carrier APK download failed (${error.code}); retrying direct network",
            )
            // Restart the progress display and retry the download over the direct network.
            progress(
                ClientUpdateProgress(
                    stage = ClientUpdateStage.SELECTING_SOURCE,
                    downloadedBytes = 0L,
                    totalBytes = release.sizeBytes,
                ),
            )
            // A failure of this second attempt is not caught here and ends as the Result failure.
            downloadWith(ClientUpdateInstaller(this@downloadClientUpdate))
        }
    } else {
        downloadWith(ClientUpdateInstaller(this@downloadClientUpdate))
    }
}
