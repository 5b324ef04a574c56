/*
 * Sends an action for one account device, passing its id, the optional new name and whether it is
 * the current device.
 */
package com.VeldaVan.cpstunnel.ui

import androidx.compose.runtime.MutableState
import com.VeldaVan.cpstunnel.billing.AccountDevice
import com.VeldaVan.cpstunnel.transport.OkHttpFunctionsClient

internal suspend fun performAccountDeviceAction(
    relay: OkHttpFunctionsClient?,
    direct: OkHttpFunctionsClient,
    device: AccountDevice,
    newName: String?,
    useRelay: MutableState<Boolean>
) {
    // Relay is used only when useRelay is set, as fetchAccountDevices does after a relay success,
    // and a relay exists.
    val client = if (useRelay.value && relay != null) relay else direct
    client.accountDeviceAction(device.id, newName, device.current)
}
