/*
 * Asks the service for a client release newer than the running app, choosing the route by tunnel
 * state. Without a connected tunnel the check goes straight to the control API. With one, it first
 * uses a client bound to the local carrier and retries through the control API only when
 * ControlApiRoutePolicy accepts the failure. The release value, which may be null, is returned as
 * is.
 */
package com.VeldaVan.cpstunnel

import com.VeldaVan.cpstunnel.network.ControlApiRoutePolicy
import com.VeldaVan.cpstunnel.transport.OkHttpFunctionsClient
import com.VeldaVan.cpstunnel.updates.ClientUpdateRelease
import com.VeldaVan.cpstunnel.vpn.TunnelState

internal fun MainActivity.checkClientUpdateResult(token: String): Result<ClientUpdateRelease?> =
    runCatching {
        // Any status other than CONNECTED, including transitional ones, takes the direct control
        // API route.
        val tunnelNotConnected = TunnelState.current().status != TunnelState.Status.CONNECTED
        if (tunnelNotConnected) {
            executeControlApi(token) {
                clientUpdateCheck(
                    currentVersionCode = appVersionCode,
                    currentVersionName = appVersion,
                )
            }
        } else {
            // With the tunnel up, try the local carrier first and fall back to the control API if the policy allows.
            runCatching {
                // use closes the carrier client after the check, whether it returns or throws.
                OkHttpFunctionsClient.viaLocalCarrierForUpdate(
                    settings.serviceUrl,
                    token,
                ).use { client ->
                    client.clientUpdateCheck(
                        currentVersionCode = appVersionCode,
                        currentVersionName = appVersion,
                    )
                }
            }.getOrElse { failure ->
                if (!ControlApiRoutePolicy.shouldFallback(failure)) throw failure
                // A failure the policy rejects is rethrown above and ends up in the outer Result,
                // as does any failure here.
                executeControlApi(token) {
                    clientUpdateCheck(
                        currentVersionCode = appVersionCode,
                        currentVersionName = appVersion,
                    )
                }
            }
        }
    }
