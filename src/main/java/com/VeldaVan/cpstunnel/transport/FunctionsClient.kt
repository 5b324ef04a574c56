/*
 * Declares the session calls every carrier offers: connect returns a string, push and poll
 * exchange data for a session id, and disconnect ends it; lastEgressNodeId defaults to empty.
 */
package com.VeldaVan.cpstunnel.transport

import java.io.IOException

interface FunctionsClient : AutoCloseable {
    fun connect(): String
    @Throws(FunctionsHttpException::class, IOException::class)
    fun push(sessionId: String, batchId: String, body: ByteArray)
    @Throws(FunctionsHttpException::class, IOException::class)
    fun poll(sessionId: String, ack: String?): FunctionsPollResult
    @Throws(FunctionsHttpException::class, IOException::class)
    fun disconnect(sessionId: String)
    fun cancelActive()
    val lastEgressNodeId: String get() = ""
}
