/*
 * Reads a stream as UTF-8, line by line, passing each line to onLine until end of stream. Read
 * errors are reported only when the caller is not stopping.
 */
package com.VeldaVan.cpstunnel.hysteria

import java.io.IOException
import java.io.InputStream

object HysteriaOutputDrainer {
    fun drain(
        input: InputStream,
        stopping: () -> Boolean,
        onLine: (String) -> Unit,
        onUnexpectedFailure: (IOException) -> Unit
    ) {
        try {
            input.bufferedReader(Charsets.UTF_8).use { reader ->
                while (true) {
                    val line = reader.readLine() ?: break
                    onLine(line)
                }
            }
        } catch (e: IOException) {
            // An IOException during a deliberate shutdown is expected and is dropped.
            if (!stopping()) {
                onUnexpectedFailure(e)
            }
        }
    }
}
