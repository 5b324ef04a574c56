/*
 * Describes one manifest transport entry and checks whether its fields make it usable for its
 * type.
 */
package com.VeldaVan.cpstunnel.provisioning

import com.VeldaVan.cpstunnel.config.ClientConfigValidator

data class ProvisioningTransport(
    val id: String,
    val type: String,
    val enabled: Boolean,
    val url: String,
    val priority: Int,
    val weight: Int,
    val server: String = "",
    val sni: String = "",
    val authMode: String = ""
) {
    fun isValidFunctionsUrl(): Boolean = ClientConfigValidator.isValidFunctionUrl(url)

    fun isValidHysteria2(): Boolean {
        if (authMode != "vpn-token" || sni.isBlank() || sni.any { it.isWhitespace() }) return false
        val separator = server.lastIndexOf(':')
        // The server splits at its last colon into host and port, so "[::1]:443" gives host ::1
        // and port 443, while "host:" or ":443" fails.
        if (separator <= 0 || separator == server.lastIndex) return false

        val host = server.substring(0, separator).trim().removePrefix("[").removeSuffix("]")
        val port = server.substring(separator + 1).toIntOrNull()
        return host.isNotBlank() &&
            host.none(Char::isWhitespace) &&
            port != null &&
            port in 1..65535
    }
}
