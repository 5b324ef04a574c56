/*
 * Turns a response's usage headers into a MonthlyQuotaSnapshot, or returns null when the period or
 * byte counts are missing, malformed, negative or inconsistent. Header names match
 * case-insensitively and values are trimmed. Missing optional limit, remaining and percent values
 * are derived from the used bytes.
 */
package com.VeldaVan.cpstunnel.vpn

object MonthlyQuotaHeaders {
    fun parse(headers: Map<String, String>, receivedAtMillis: Long): MonthlyQuotaSnapshot? {
        // Keys that differ only by case collapse into one entry, and the last one in map order
        // wins.
        val normalized = headers.mapKeys { it.key.lowercase() }.mapValues { it.value.trim() }

        fun header(name: String): String? =
            normalized[name.lowercase()]?.takeIf { it.isNotEmpty() }

        val period = header("X-CPS-Usage-Period") ?: return null
        // Only the shape is checked, so a month such as 13 still passes.
        if (!period.matches(Regex("^\\d{4}-\\d{2}$"))) return null
        val usedBytes = header("X-CPS-Usage-Bytes")?.toLongOrNull()?.takeIf { it >= 0 } ?: return null
        val uploadBytes = header("X-CPS-Upload-Bytes")?.toLongOrNull()?.takeIf { it >= 0 } ?: return null
        val downloadBytes = header("X-CPS-Download-Bytes")?.toLongOrNull()?.takeIf { it >= 0 } ?: return null
        // The first test stops the sum from overflowing a Long. Upload plus download must equal
        // used exactly, so 300 + 700 requires used to be 1000.
        if (uploadBytes > Long.MAX_VALUE - downloadBytes || uploadBytes + downloadBytes != usedBytes) return null

        // Only the exact value "1" means unlimited. An unlimited quota, or a limit that is missing
        // or negative, leaves limit, remaining and percent all null.
        val unlimited = header("X-CPS-Quota-Unlimited") == "1"
        val limitBytes = if (unlimited) null else
            header("X-CPS-Limit-Bytes")?.toLongOrNull()?.takeIf { it >= 0 }
        // Without a usable remaining header, remaining is the limit minus used, floored at zero: a
        // limit of 1000 with 1200 used gives 0.
        val remainingBytes = limitBytes?.let {
            header("X-CPS-Remaining-Bytes")?.toLongOrNull()?.takeIf { value -> value >= 0 }
                ?: (it - usedBytes).coerceAtLeast(0L)
        }
        // Without a usable percent header, percent is used/limit*100, so 250 of 1000 gives 25.0. A
        // zero limit counts as 100.
        val percent = limitBytes?.let {
            header("X-CPS-Quota-Percent")?.toDoubleOrNull()
                ?.takeIf { value -> value.isFinite() && value >= 0.0 }
                ?: if (it == 0L) 100.0 else usedBytes.toDouble() * 100.0 / it.toDouble()
        }

        return MonthlyQuotaSnapshot(
            period = period,
            usedBytes = usedBytes,
            uploadBytes = uploadBytes,
            downloadBytes = downloadBytes,
            limitBytes = limitBytes,
            remainingBytes = remainingBytes,
            percent = percent?.coerceIn(0.0, 100.0),
            serverAsOf = header("X-CPS-Usage-As-Of"),
            receivedAtMillis = receivedAtMillis.coerceAtLeast(0L),
        )
    }
}
