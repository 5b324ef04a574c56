/*
 * Pure decisions on whether the tunnel should pause or start, based on the current Wi-Fi SSID.
 * normalizeSsid cleans raw SSIDs so that the membership check in isTrusted compares like with
 * like. action combines the user's wish, the tunnel state and a forced SSID that overrides trust.
 */
package com.VeldaVan.cpstunnel.network

/** Pure decisions for the trusted Wi-Fi policy. */
object TrustedWifiPolicy {
    const val ENTER_CONFIRM_MS = 5_000L
    const val EXIT_CONFIRM_MS = 2_000L
    const val FORCE_CONFIRM_MS = 5_000L

    /**
     * Null, blank and "<unknown ssid>" give null. One pair of surrounding quotes is stripped, so
     * "\"Home\"" gives "Home" and "\"\"" gives null.
     */
    fun normalizeSsid(raw: String?): String? {
        val value = raw?.trim() ?: return null
        if (value.isBlank() || value.equals("<unknown ssid>", ignoreCase = true)) return null
        return if (value.length >= 2 && value.first() == '"' && value.last() == '"') {
            value.substring(1, value.length - 1).takeIf { it.isNotBlank() }
        } else value
    }

    fun isTrusted(currentSsid: String?, trustedSsids: Set<String>, enabled: Boolean = true): Boolean =
        enabled && currentSsid != null && currentSsid in trustedSsids

    /**
     * If the user hasn't enabled the tunnel, the result is NONE. A trusted SSID that doesn't match
     * forcedSsid gives PAUSE whether or not the tunnel is running. Otherwise the result is START
     * if the tunnel is down and NONE if it is up.
     */
    fun action(
        desiredEnabled: Boolean,
        tunnelActive: Boolean,
        currentSsid: String?,
        trustedSsids: Set<String>,
        forcedSsid: String?,
        featureEnabled: Boolean = true
    ): TrustedWifiAction {
        if (!desiredEnabled) return TrustedWifiAction.NONE
        val trusted = isTrusted(currentSsid, trustedSsids, featureEnabled)
        val forced = trusted && currentSsid != null && forcedSsid == currentSsid
        if (trusted && !forced) return TrustedWifiAction.PAUSE
        return if (!tunnelActive) TrustedWifiAction.START else TrustedWifiAction.NONE
    }
}
