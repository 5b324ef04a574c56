/*
 * Describes one selectable payment provider, with defaults for an optional default flag, payment
 * methods and saved-method support.
 */
package com.VeldaVan.cpstunnel.billing

data class PaymentProviderOption(
    val id: String,
    val name: String,
    val isDefault: Boolean = false,
    val paymentMethods: List<String> = emptyList(),
    val savedMethods: Boolean = false,
)
