package com.VeldaVan.cpstunnel

import com.VeldaVan.cpstunnel.billing.AccountSnapshot

/**
 * Fetches the account snapshot via executeControlApi; runCatching turns thrown errors into
 * failure.
 */
internal fun MainActivity.openCabinetAccountResult(token: String): Result<AccountSnapshot> = runCatching {
    executeControlApi(token) { it.account() }
}
