/*
 * Carries an update event name and error code beside the message.
 */
package com.VeldaVan.cpstunnel.updates

class ClientUpdateException(
    val event: String,
    val code: String,
    message: String,
) : Exception(message)
