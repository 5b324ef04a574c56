/*
 * One account device as read by AccountDevices.parse, with its last connection details and monthly
 * direct and relay byte counters.
 */
package com.VeldaVan.cpstunnel.billing

data class AccountDevice(
    val id: Long,
    val name: String,
    val model: String,
    val platform: String,
    val version: String,
    val current: Boolean,
    val online: Boolean,
    val lastSeen: String,
    val transport: String,
    val node: String,
    val directRx: Long,
    val directTx: Long,
    val relayRx: Long,
    val relayTx: Long,
)
