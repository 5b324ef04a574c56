package com.VeldaVan.cpstunnel.protocol

/**
 * Pings carry a copy, so changing a sent frame cannot alter the payload accept compares against.
 */
class CpsHandshake(
    private val streamId: UInt,
    private val payload: ByteArray,
) {
    // Frame type 1 is the ping sent to the peer.
    fun pingFrame(): CpsFrame = CpsFrame(1.toByte(), streamId, payload.copyOf())

    // Frame type 2 is the matching pong echoing stream id and payload.
    fun accept(frame: CpsFrame): Boolean =
        frame.type == 2.toByte() &&
            frame.streamId == streamId &&
            frame.payload.contentEquals(payload)
}
