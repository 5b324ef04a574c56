/*
 * Holds one node as decoded from policy JSON. endpoint() passes the server, sni, id, name and
 * region on to HysteriaEndpoint and leaves out the status, load and session fields.
 */
package com.VeldaVan.cpstunnel.provisioning

data class NodePolicyNode(
    val id: String,
    val name: String,
    val region: String,
    val server: String,
    val sni: String,
    val status: String,
    val selectable: Boolean,
    val isRussia: Boolean = false,
    val activeSessions: Int = 0,
    val capacity: Int? = null,
    val loadPercent: Int = 0,
    val publicIp: String = ""
) {
    fun endpoint() = HysteriaEndpoint(server, sni, id, name, region)
}
