/*
 * Decodes QR text from an image URI, returning failures as a Result.
 */
package com.VeldaVan.cpstunnel

import android.net.Uri
import com.VeldaVan.cpstunnel.device.QrImageDecoder

internal suspend fun MainActivity.decodeQrImage(uri: Uri): Result<String> = runCatching {
    QrImageDecoder(applicationContext).decode(uri)
}
