package com.VeldaVan.cpstunnel.billing

data class PaymentStatusResult(
    val paymentId: String,
    val provider: String,
    val status: String,
)
