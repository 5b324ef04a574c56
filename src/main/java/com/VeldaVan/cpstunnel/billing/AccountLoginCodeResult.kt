/*
 * Pairs a login code with its lifetime in seconds.
 */
package com.VeldaVan.cpstunnel.billing

data class AccountLoginCodeResult(val code: String, val expiresInSeconds: Int)
