package com.VeldaVan.cpstunnel.transport

/** A push batch kept byte for byte until the server acknowledges its id. */
class FunctionsPendingPush(val id: String, val body: ByteArray)
