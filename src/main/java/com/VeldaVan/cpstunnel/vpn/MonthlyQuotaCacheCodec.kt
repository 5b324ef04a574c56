/*
 * Turns a MonthlyQuotaSnapshot into one pipe-separated string for caching and parses it back.
 * decode returns null instead of throwing on any malformed field, so a bad cache entry is just
 * ignored.
 */
package com.VeldaVan.cpstunnel.vpn

object MonthlyQuotaCacheCodec {
    private const val VERSION = "v1"

    /**
     * Writes ten fields in fixed order after the version tag; absent numbers become "U" and a null
     * serverAsOf becomes empty.
     */
    fun encode(snapshot: MonthlyQuotaSnapshot): String =
        listOf(
            VERSION,
            snapshot.period,
            snapshot.usedBytes.toString(),
            snapshot.uploadBytes.toString(),
            snapshot.downloadBytes.toString(),
            snapshot.limitBytes?.toString() ?: "U",
            snapshot.remainingBytes?.toString() ?: "U",
            snapshot.percent?.toString() ?: "U",
            snapshot.serverAsOf.orEmpty(),
            snapshot.receivedAtMillis.toString(),
        ).joinToString("|")

    fun decode(raw: String?): MonthlyQuotaSnapshot? {
        val parts = raw?.split('|') ?: return null
        // A period or serverAsOf containing '|' gives more than ten parts and is rejected here.
        if (parts.size != 10 || parts[0] != VERSION) return null
        val used = parts[2].toLongOrNull()?.takeIf { it >= 0L } ?: return null
        val upload = parts[3].toLongOrNull()?.takeIf { it >= 0L } ?: return null
        val download = parts[4].toLongOrNull()?.takeIf { it >= 0L } ?: return null
        // The first test prevents Long overflow before adding; for example, upload 300 and
        // download 700 require used to be exactly 1000.
        if (upload > Long.MAX_VALUE - download || upload + download != used) return null
        val limit = when (parts[5]) {
            "U" -> null
            else -> parts[5].toLongOrNull()?.takeIf { it >= 0L } ?: return null
        }
        val remaining = when (parts[6]) {
            "U" -> null
            else -> parts[6].toLongOrNull()?.takeIf { it >= 0L } ?: return null
        }
        val percent = when (parts[7]) {
            "U" -> null
            else -> parts[7].toDoubleOrNull()?.takeIf {
                it.isFinite() && it >= 0.0
            } ?: return null
        }
        // Part 8 is not parsed; it becomes serverAsOf below, where blank maps back to null to
        // mirror encode.
        val receivedAt = parts[9].toLongOrNull()?.takeIf { it >= 0L } ?: return null
        return MonthlyQuotaSnapshot(
            period = parts[1],
            usedBytes = used,
            uploadBytes = upload,
            downloadBytes = download,
            limitBytes = limit,
            remainingBytes = remaining,
            percent = percent,
            serverAsOf = parts[8].ifBlank { null },
            receivedAtMillis = receivedAt,
        )
    }
}
