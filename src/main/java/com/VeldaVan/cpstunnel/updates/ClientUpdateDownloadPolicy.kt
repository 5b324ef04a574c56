/*
 * Decides, from plain numbers and header strings, how to treat an existing partial update file and
 * whether an HTTP response may be appended to it. planExisting picks the action before a request,
 * validateResponse checks the reply against the offset asked for, and canRetry caps whole
 * attempts.
 */
package com.VeldaVan.cpstunnel.updates

import kotlin.text.Regex
import kotlin.text.RegexOption

object ClientUpdateDownloadPolicy {
    const val MAX_COMPLETED_ATTEMPTS = 3

    /**
     * Example: total 1000 with 400 existing gives RESUME, 1000 gives VERIFY, 1200 or an unknown
     * total gives RESET.
     */
    fun planExisting(existingBytes: Long, totalBytes: Long): ClientUpdateDownloadAction = when {
        existingBytes <= 0L -> ClientUpdateDownloadAction.START
        totalBytes <= 0L || existingBytes > totalBytes -> ClientUpdateDownloadAction.RESET
        existingBytes == totalBytes -> ClientUpdateDownloadAction.VERIFY
        else -> ClientUpdateDownloadAction.RESUME
    }

    fun validateResponse(
        requestedOffset: Long,
        totalBytes: Long,
        statusCode: Int,
        contentRange: String?,
        contentLength: Long,
    ): ClientUpdateDownloadAction {
        if (requestedOffset <= 0L) {
            // A fresh download accepts either a full 200 body or a 206 covering the whole file.
            return if ((statusCode == 200 &&
                    (contentLength <= 0L || contentLength == totalBytes)) ||
                (statusCode == 206 &&
                    parseContentRange(contentRange) == ContentRange(0L, totalBytes - 1L, totalBytes))
            ) ClientUpdateDownloadAction.APPEND else ClientUpdateDownloadAction.RESET
        }
        // A resumed request needs a 206 range starting exactly at the offset; a 200 carries the
        // full file, not the remainder.
        if (statusCode != 206) return ClientUpdateDownloadAction.RESET
        val parsed = parseContentRange(contentRange) ?: return ClientUpdateDownloadAction.RESET
        val expectedRemaining = totalBytes - requestedOffset
        // Example: offset 400, total 1000 accepts "bytes 400-999/1000" with length 600 or unknown.
        return if (parsed.start == requestedOffset &&
            parsed.end == totalBytes - 1L &&
            parsed.total == totalBytes &&
            (contentLength <= 0L || contentLength == expectedRemaining)
        ) ClientUpdateDownloadAction.APPEND else ClientUpdateDownloadAction.RESET
    }

    fun canRetry(completedAttempts: Int): Boolean = completedAttempts < MAX_COMPLETED_ATTEMPTS

    private data class ContentRange(val start: Long, val end: Long, val total: Long)

    private fun parseContentRange(value: String?): ContentRange? {
        val match = Regex("^bytes\\s+(\\d+)-(\\d+)/(\\d+)$", RegexOption.IGNORE_CASE)
            .matchEntire(value?.trim() ?: return null) ?: return null
        val start = match.groupValues[1].toLongOrNull() ?: return null
        val end = match.groupValues[2].toLongOrNull() ?: return null
        val total = match.groupValues[3].toLongOrNull() ?: return null
        /**
         * Rejects reversed ranges or ends past total; toLongOrNull drops digit strings that
         * overflow Long.
         */
        return if (start < 0L || end < start || total <= end) null
        else ContentRange(start, end, total)
    }
}
