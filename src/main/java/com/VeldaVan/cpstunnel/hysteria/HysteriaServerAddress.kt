/*
 * Parses an endpoint written as "host:port" or "[ipv6]:port" into a host and a port, and builds an
 * endpoint string from a separately resolved host with the same port. parse rejects blank input,
 * blank or whitespace-containing hosts and ports outside 1..65535. withResolvedHost strips
 * brackets and adds them back only when the host contains a colon.
 */
package com.VeldaVan.cpstunnel.hysteria

data class HysteriaServerAddress(
    val host: String,
    val port: Int,
) {
    fun withResolvedHost(resolvedHost: String): String {
        val normalized = resolvedHost.trim().removePrefix("[").removeSuffix("]")
        require(normalized.isNotBlank()) { "Resolved Hysteria host is blank" }
        return if (':' in normalized) "[$normalized]:$port" else "$normalized:$port"
    }

    companion object {
        fun parse(server: String): HysteriaServerAddress {
            val value = server.trim()
            require(value.isNotBlank()) { "Hysteria server is blank" }
            val host: String
            val portText: String
            if (value.startsWith("[")) {
                val end = value.indexOf(']')
                // end > 1 rejects "[]", and a ':' must follow ']'; "[::1]:443" yields host "::1"
                // and port text "443".
                require(end > 1 && end + 1 < value.length && value[end + 1] == ':') {
                    "Invalid Hysteria IPv6 endpoint"
                }
                host = value.substring(1, end)
                portText = value.substring(end + 2)
            } else {
                // The last colon splits the string, so unbracketed "a:b:80" yields host "a:b" and
                // port 80.
                val separator = value.lastIndexOf(':')
                require(separator > 0 && separator < value.lastIndex) {
                    "Hysteria endpoint must include port"
                }
                host = value.substring(0, separator)
                portText = value.substring(separator + 1)
            }
            val port = portText.toIntOrNull()
            require(host.isNotBlank() && host.none(Char::isWhitespace)) { "Invalid Hysteria host" }
            require(port != null && port in 1..65535) { "Invalid Hysteria port" }
            return HysteriaServerAddress(host = host, port = port)
        }
    }
}
