package com.VeldaVan.cpstunnel.socks

import com.VeldaVan.cpstunnel.protocol.Endpoint

object UpstreamSocksReply {
    /** REP 0 is success; any other code fails the operation with its RFC 1928 reason. */
    fun requireSuccess(reply: Int, operation: String, endpoint: Endpoint?) {
        if (reply != 0) {
            throw UpstreamSocksException(operation, endpoint, reply, UpstreamSocksException.reasonForReply(reply))
        }
    }
}
