/*
 * Holds the reply to a payment creation: the payment's id, provider, status and confirmation URL.
 */
package com.VeldaVan.cpstunnel.billing

data class PaymentCreateResult(
    val paymentId: String,
    val provider: String,
    val status: String,
    val confirmationUrl: String,
)
