/*
 * Requests an account login code from the control API, capturing failures in a Result.
 */
package com.VeldaVan.cpstunnel

import com.VeldaVan.cpstunnel.billing.AccountLoginCodeResult

internal fun MainActivity.createCabinetLoginCodeResult(token: String): Result<AccountLoginCodeResult> =
    runCatching { executeControlApi(token) { createAccountLoginCode() } }
