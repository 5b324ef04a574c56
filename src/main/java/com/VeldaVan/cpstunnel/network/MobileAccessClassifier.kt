/*
 * The checks run in priority order: no cellular network overrides everything, then open internet,
 * then whitelist. For example, when both probes succeed, the result is OPEN_INTERNET.
 */
package com.VeldaVan.cpstunnel.network

object MobileAccessClassifier {
    fun classify(
        cellularAvailable: Boolean,
        openInternetReachable: Boolean,
        whitelistReachable: Boolean,
    ): MobileAccessMode =
        when {
            !cellularAvailable -> MobileAccessMode.NO_MOBILE_NETWORK
            openInternetReachable -> MobileAccessMode.OPEN_INTERNET
            whitelistReachable -> MobileAccessMode.WHITELIST_ONLY
            else -> MobileAccessMode.UNKNOWN
        }
}
