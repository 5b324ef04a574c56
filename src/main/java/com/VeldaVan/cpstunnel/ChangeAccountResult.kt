/*
 * Unlinks the token's account through the pairing client, wrapping any failure in a Result.
 */
package com.VeldaVan.cpstunnel

import com.VeldaVan.cpstunnel.device.DevicePairingClient

internal fun MainActivity.changeAccountResult(token: String): Result<Unit> =
    runCatching {
        // Functions cached for the service URL are passed along, or an empty value when none are
        // cached.
        DevicePairingClient(settings.serviceUrl).use { client ->
            client.unlinkAccount(
                token,
                settings.cachedFunctionsFor(settings.serviceUrl).orEmpty(),
            )
        }
    }
