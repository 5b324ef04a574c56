/*
 * These values are produced by MobileAccessClassifier and read by the route and VPN policies.
 */
package com.VeldaVan.cpstunnel.network

enum class MobileAccessMode {
    UNKNOWN,
    NO_MOBILE_NETWORK,
    OPEN_INTERNET,
    WHITELIST_ONLY,
}
