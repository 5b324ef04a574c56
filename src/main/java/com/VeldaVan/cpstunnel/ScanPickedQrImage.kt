/*
 * Decodes a picked image on the IO dispatcher, then handles the decoded link or reports the
 * failure.
 */
package com.VeldaVan.cpstunnel

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.scanPickedQrImage(uri: Uri) {
    val result = withContext(Dispatchers.IO) { decodeQrImage(uri) }
    result.onSuccess(::handleCpsLink)
    result.onFailure { error ->
        configMessageState.value = error.message?.trim()
            ?.takeIf(String::isNotBlank)
            ?: "На выбранном изображении QR-код не найден"
    }
}
