/*
 * Holds one access verdict; denial and offerTopUp only matter when access is refused.
 */
package com.VeldaVan.cpstunnel.vpn

data class CarrierAccessDecision(
    val allowed: Boolean,
    val denial: CarrierAccessDenial? = null,
    val offerTopUp: Boolean = false,
)
