/*
 * One protocol frame: type byte, unsigned stream id and payload bytes.
 */
package com.VeldaVan.cpstunnel.protocol

data class CpsFrame(
    val type: Byte,
    val streamId: UInt,
    val payload: ByteArray = byteArrayOf()
)
