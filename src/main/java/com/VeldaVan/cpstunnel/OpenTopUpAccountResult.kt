package com.VeldaVan.cpstunnel

import com.VeldaVan.cpstunnel.billing.AccountSnapshot

/**
 * Same account request as the cabinet path; exceptions become Result failures.
 */
internal fun MainActivity.openTopUpAccountResult(token: String): Result<AccountSnapshot> = runCatching {
    executeControlApi(token) { it.account() }
}
