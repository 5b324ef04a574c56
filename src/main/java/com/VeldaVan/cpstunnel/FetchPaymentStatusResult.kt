/*
 * Asks the control API, via executeControlApi with the given token, for a payment's status, and
 * turns any thrown error into a failed Result.
 */
package com.VeldaVan.cpstunnel

import com.VeldaVan.cpstunnel.billing.PaymentStatusResult

internal fun MainActivity.fetchPaymentStatusResult(
    token: String,
    provider: String,
    paymentId: String,
): Result<PaymentStatusResult> =
    runCatching {
        executeControlApi(token) { client ->
            client.paymentStatus(provider, paymentId)
        }
    }
