package com.VeldaVan.cpstunnel.socks

import com.VeldaVan.cpstunnel.protocol.Endpoint
import java.io.IOException

/** Upstream SOCKS failure with its operation, target and reply code. */
class UpstreamSocksException(
    val operation: String,
    val endpoint: Endpoint?,
    val replyCode: Int?,
    val reason: String,
    cause: Throwable? = null,
) : IOException(buildMessage(operation, endpoint, replyCode, reason), cause) {

    companion object {
        /**
         * Any code outside 1 to 8, including 0 for success, maps to "unknown SOCKS reply".
         */
        fun reasonForReply(code: Int): String = when (code) {
            0x01 -> "general SOCKS server failure"
            0x02 -> "connection not allowed by ruleset"
            0x03 -> "network unreachable"
            0x04 -> "host unreachable"
            0x05 -> "connection refused"
            0x06 -> "TTL expired"
            0x07 -> "command not supported"
            0x08 -> "address type not supported"
            else -> "unknown SOCKS reply"
        }

        private fun buildMessage(
            operation: String,
            endpoint: Endpoint?,
            replyCode: Int?,
            reason: String,
        ): String {
            // A null endpoint or code adds nothing, giving for example "Upstream SOCKS
            // UDP_ASSOCIATE failed: reason".
            val target = endpoint?.let { " ${it.host}:${it.port}" }.orEmpty()
            val code = replyCode?.let { " reply=$it" }.orEmpty()
            // trim removes the trailing space left when the reason is empty.
            return "Upstream SOCKS $operation$target failed:$code $reason".trim()
        }
    }
}
