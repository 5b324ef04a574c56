package com.VeldaVan.cpstunnel.transport

/** One relay poll: the delivery's id (null when the poll came back empty) and its bytes. */
class FunctionsPollResult(val deliveryId: String?, val body: ByteArray)
