package com.VeldaVan.cpstunnel

import com.VeldaVan.cpstunnel.billing.AccountSnapshot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Network fetch only (no snapshot loading / no persistence updates).
 */
internal suspend fun MainActivity.fetchAccount(token: String, preferRelay: Boolean): Result<AccountSnapshot> = withContext(Dispatchers.IO) {
    // Any exception, including coroutine cancellation, comes back as a failed Result instead of
    // propagating.
    runCatching { executeControlApi(token, preferRelay = preferRelay) { it.account() } }
}
