package com.VeldaVan.cpstunnel.ui

import androidx.compose.runtime.MutableState
import com.VeldaVan.cpstunnel.billing.AccountDevices
import com.VeldaVan.cpstunnel.transport.OkHttpFunctionsClient
import java.io.IOException

// Falls back to the relay client on I/O failure and remembers which one answered.
internal suspend fun fetchAccountDevices(
    direct: OkHttpFunctionsClient,
    relay: OkHttpFunctionsClient?,
    useRelay: MutableState<Boolean>
): AccountDevices = try {
    // Success on the direct client clears useRelay, so later actions go back to direct.
    direct.accountDevices().also { useRelay.value = false }
} catch (exception: IOException) {
    // With no relay the direct IOException is rethrown; if the relay also fails, its exception
    // propagates and useRelay stays unchanged.
    relay?.accountDevices()?.also { useRelay.value = true } ?: throw exception
}
