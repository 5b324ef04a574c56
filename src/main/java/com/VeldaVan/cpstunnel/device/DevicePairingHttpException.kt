/*
 * IOException for non-2xx replies, keeping the HTTP status code beside the message.
 */
package com.VeldaVan.cpstunnel.device

import java.io.IOException

class DevicePairingHttpException(
    val statusCode: Int,
    message: String,
) : IOException(message)
