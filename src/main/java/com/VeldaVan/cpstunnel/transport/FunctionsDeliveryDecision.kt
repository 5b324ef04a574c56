package com.VeldaVan.cpstunnel.transport

/** apply: the delivery is new and its data is to be applied; ackId is acknowledged either way. */
data class FunctionsDeliveryDecision(val apply: Boolean, val ackId: String)
