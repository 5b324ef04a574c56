/*
 * Lists the reasons carrier access can be refused: carrier switches, quotas, balance and account
 * state.
 */
package com.VeldaVan.cpstunnel.vpn

enum class CarrierAccessDenial {
    DIRECT_DISABLED,
    DIRECT_QUOTA_EXHAUSTED,
    RELAY_DISABLED,
    RELAY_QUOTA_EXHAUSTED,
    INSUFFICIENT_BALANCE,
    ACCOUNT_UNAVAILABLE,
    ACCOUNT_STALE,
    ACCESS_REVOKED,
}
