/*
 * Reads an image from a content Uri and returns the text of a QR code in it. loadBoundedBitmap
 * decodes the image into a software bitmap whose longest edge is at most 2048 pixels. decode
 * copies that bitmap's pixels into a ZXing luminance source, binarizes it and searches only for
 * the QR format. Failures while reading the code surface as IOException, and the bitmap is
 * recycled once reading ends.
 */
package com.VeldaVan.cpstunnel.device

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.io.IOException
import kotlin.math.max

class QrImageDecoder(private val context: Context) {

    fun decode(uri: Uri): String {
        val bitmap = loadBoundedBitmap(uri)
        return try {
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(
                pixels,
                0,
                bitmap.width,
                0,
                0,
                bitmap.width,
                bitmap.height,
            )
            val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
            val hints = mapOf(
                DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
                DecodeHintType.TRY_HARDER to true,
            )
            // Whitespace-only or missing text counts as an empty code.
            MultiFormatReader().decode(
                BinaryBitmap(HybridBinarizer(source)),
                hints,
            ).text?.trim()?.takeIf(String::isNotEmpty)
                ?: throw IOException("QR-код пуст")
        } catch (cause: Throwable) {
            // The empty-code IOException keeps its own message; any other throwable, including the
            // reader finding no code, is wrapped with the not-found message.
            if (cause is IOException) throw cause
            throw IOException("На выбранном изображении QR-код не найден", cause)
        } finally {
            bitmap.recycle()
        }
    }

    private fun loadBoundedBitmap(uri: Uri): Bitmap =
        ImageDecoder.decodeBitmap(
            ImageDecoder.createSource(context.contentResolver, uri),
        ) { decoder, info, _ ->
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            val width = info.size.width.coerceAtLeast(1)
            val height = info.size.height.coerceAtLeast(1)
            val maxEdge = max(width, height)
            // Downscale so the longest edge fits MAX_IMAGE_EDGE
            if (maxEdge > MAX_IMAGE_EDGE) {
                // For a 4000x3000 image, scale is 0.512, giving a 2048x1536 target.
                val scale = MAX_IMAGE_EDGE.toDouble() / maxEdge.toDouble()
                decoder.setTargetSize(
                    (width * scale).toInt().coerceAtLeast(1),
                    (height * scale).toInt().coerceAtLeast(1),
                )
            }
        }

    private companion object {
        const val MAX_IMAGE_EDGE = 2048
    }
}
