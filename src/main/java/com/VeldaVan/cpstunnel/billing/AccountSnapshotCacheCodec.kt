/*
 * Serializes an AccountSnapshot into a single pipe-separated string for caching, and parses it
 * back. decode accepts every layout from v1 to v8. Each newer layout appends fields to the
 * previous one. So each decoder from v3 up rebuilds the older field list under the older tag,
 * decodes it with the previous decoder, then copies in its own extra fields. Any unknown tag,
 * wrong field count or parse failure in the runCatching blocks yields null instead of a snapshot.
 */
package com.VeldaVan.cpstunnel.billing

object AccountSnapshotCacheCodec {
    /**
     * Tag written by encode. It must match the newest branch in decode, whose field count must
     * equal the list built below.
     */
    private const val VERSION = "v8"

    /**
     * Writes 40 fields: the tag plus 39 values, in the exact index order decodeV8 reads. Free-text
     * fields have every "|" removed so they cannot shift the field positions after the split.
     * Booleans become "1" or "0", and null byte limits become empty fields.
     */
    fun encode(value: AccountSnapshot): String {
        return listOf(
            VERSION,
            value.balanceKopecks.toString(),
            value.directKopecksPerGiB.toString(),
            value.relayKopecksPerGiB.toString(),
            value.lowBalanceKopecks.toString(),
            if (value.billingEnforced) "1" else "0",
            value.updatedAt.replace("|", ""),
            value.receivedAtMillis.toString(),
            value.directBytesMonth.toString(),
            value.relayBytesMonth.toString(),
            value.debitedKopecksMonth.toString(),
            value.plan.replace("|", ""),
            value.deviceId.replace("|", ""),
            value.directRateLimitMbps.toString(),
            if (value.direct.enabled) "1" else "0",
            value.direct.usedBytes.toString(),
            value.direct.limitBytes.encodeNullable(),
            value.direct.remainingBytes.encodeNullable(),
            if (value.direct.exhausted) "1" else "0",
            value.direct.kopecksPerGiB.toString(),
            value.direct.estimatedCostKopecks.toString(),
            value.direct.rateLimitMbps.toString(),
            if (value.relay.enabled) "1" else "0",
            value.relay.usedBytes.toString(),
            value.relay.limitBytes.encodeNullable(),
            value.relay.remainingBytes.encodeNullable(),
            if (value.relay.exhausted) "1" else "0",
            value.relay.kopecksPerGiB.toString(),
            value.relay.estimatedCostKopecks.toString(),
            value.accessScope.replace("|", ""),
            if (value.registrationRequiredForFullFree) "1" else "0",
            value.billingPlanCode.replace("|", ""),
            value.billingPlanName.replace("|", ""),
            value.billingPlanExpiresAt.replace("|", ""),
            if (value.adminDevice) "1" else "0",
            value.directCarryoverRemainingBytes.toString(),
            value.directCarryoverExpiresAt.replace("|", ""),
            value.accountEmail.replace("|", ""),
            value.directDebitedKopecksMonth.toString(),
            value.relayDebitedKopecksMonth.toString()
        ).joinToString("|")
    }

    /**
     * Null, empty or whitespace-only input, and any unrecognized leading tag, give null.
     */
    fun decode(raw: String?): AccountSnapshot? {
        if (raw.isNullOrBlank()) return null
        // Empty fields are kept, so a null limit written as "" still occupies its index.
        val parts = raw.split('|')
        return when (parts.firstOrNull()) {
            "v1" -> decodeV1(parts)
            "v2" -> decodeV2(parts)
            "v3" -> decodeV3(parts)
            "v4" -> decodeV4(parts)
            "v5" -> decodeV5(parts)
            "v6" -> decodeV6(parts)
            "v7" -> decodeV7(parts)
            "v8" -> decodeV8(parts)
            else -> null
        }
    }

    /**
     * The oldest layout has 11 fields and no per-carrier data. Both carriers are rebuilt from the
     * monthly byte totals and per-GiB prices, with a fixed 20 Mbps direct rate limit. Fields not
     * passed keep the constructor defaults.
     */
    private fun decodeV1(p: List<String>): AccountSnapshot? {
        if (p.size != 11) return null
        // A non-numeric field throws inside toLong, which runCatching turns into null.
        return runCatching {
            AccountSnapshot(
                balanceKopecks = p[1].toLong(),
                directKopecksPerGiB = p[2].toLong(),
                relayKopecksPerGiB = p[3].toLong(),
                lowBalanceKopecks = p[4].toLong(),
                billingEnforced = p[5] == "1",
                updatedAt = p[6],
                receivedAtMillis = p[7].toLong(),
                directBytesMonth = p[8].toLong(),
                relayBytesMonth = p[9].toLong(),
                debitedKopecksMonth = p[10].toLong(),
                directRateLimitMbps = 20,
                direct = AccountCarrierSnapshot(
                    usedBytes = p[8].toLong(),
                    kopecksPerGiB = p[2].toLong(),
                    rateLimitMbps = 20,
                ),
                relay = AccountCarrierSnapshot(
                    usedBytes = p[9].toLong(),
                    kopecksPerGiB = p[3].toLong(),
                ),
            )
        }.getOrNull()
    }

    /**
     * The 29-field base layout that all later versions ultimately delegate to. Indices 14 to 21
     * describe the direct carrier, and 22 to 28 the relay carrier.
     */
    private fun decodeV2(p: List<String>): AccountSnapshot? {
        if (p.size != 29) return null
        return runCatching {
            AccountSnapshot(
                balanceKopecks = p[1].toLong(),
                directKopecksPerGiB = p[2].toLong(),
                relayKopecksPerGiB = p[3].toLong(),
                lowBalanceKopecks = p[4].toLong(),
                billingEnforced = p[5] == "1",
                updatedAt = p[6],
                receivedAtMillis = p[7].toLong(),
                directBytesMonth = p[8].toLong(),
                relayBytesMonth = p[9].toLong(),
                debitedKopecksMonth = p[10].toLong(),
                plan = p[11],
                deviceId = p[12],
                directRateLimitMbps = p[13].toInt(),
                direct = AccountCarrierSnapshot(
                    enabled = p[14] == "1",
                    usedBytes = p[15].toLong(),
                    limitBytes = p[16].decodeNullable(),
                    remainingBytes = p[17].decodeNullable(),
                    exhausted = p[18] == "1",
                    kopecksPerGiB = p[19].toLong(),
                    estimatedCostKopecks = p[20].toLong(),
                    rateLimitMbps = p[21].toInt(),
                ),
                relay = AccountCarrierSnapshot(
                    enabled = p[22] == "1",
                    usedBytes = p[23].toLong(),
                    limitBytes = p[24].decodeNullable(),
                    remainingBytes = p[25].decodeNullable(),
                    exhausted = p[26] == "1",
                    kopecksPerGiB = p[27].toLong(),
                    estimatedCostKopecks = p[28].toLong(),
                ),
            )
        }.getOrNull()
    }

    private fun decodeV3(p: List<String>): AccountSnapshot? {
        if (p.size != 31) return null
        // Index 0 is replaced with "v2" and the next 28 fields are kept, giving exactly the 29
        // parts decodeV2 requires. Indices 29 and 30 are then layered on.
        val base = decodeV2(listOf("v2") + p.drop(1).take(28)) ?: return null
        return base.copy(
            accessScope = p[29],
            registrationRequiredForFullFree = p[30] == "1",
        )
    }

    /**
     * For example, a 34-part v4 entry becomes 31 parts for decodeV3, which in turn passes 29 parts
     * to decodeV2.
     */
    private fun decodeV4(p: List<String>): AccountSnapshot? {
        if (p.size != 34) return null
        val base = decodeV3(listOf("v3") + p.drop(1).take(30)) ?: return null
        return base.copy(
            billingPlanCode = p[31],
            billingPlanName = p[32],
            billingPlanExpiresAt = p[33],
        )
    }

    /**
     * Adds only the admin-device flag at index 34 on top of the v4 result.
     */
    private fun decodeV5(p: List<String>): AccountSnapshot? {
        if (p.size != 35) return null
        val base = decodeV4(listOf("v4") + p.drop(1).take(33)) ?: return null
        return base.copy(adminDevice = p[34] == "1")
    }

    /**
     * Adds carryover bytes and the carryover expiry at indices 35 and 36.
     */
    private fun decodeV6(p: List<String>): AccountSnapshot? {
        if (p.size != 37) return null
        val base = decodeV5(listOf("v5") + p.drop(1).take(34)) ?: return null
        return base.copy(
            directCarryoverRemainingBytes = p[35].toLong(),
            directCarryoverExpiresAt = p[36],
        )
    }

    /**
     * Adds the account email at index 37.
     */
    private fun decodeV7(p: List<String>): AccountSnapshot? {
        if (p.size != 38) return null
        val base = decodeV6(listOf("v6") + p.drop(1).take(36)) ?: return null
        return base.copy(accountEmail = p[37])
    }

    /**
     * Current layout: the v7 prefix plus separate direct and relay monthly debits at indices 38
     * and 39.
     */
    private fun decodeV8(p: List<String>): AccountSnapshot? {
        if (p.size != 40) return null
        val base = decodeV7(listOf("v7") + p.drop(1).take(37)) ?: return null
        return base.copy(
            directDebitedKopecksMonth = p[38].toLong(),
            relayDebitedKopecksMonth = p[39].toLong(),
        )
    }

    /**
     * A null value is written as an empty field.
     */
    private fun Long?.encodeNullable(): String = this?.toString().orEmpty()

    /**
     * Reverses encodeNullable: "" becomes null and "1024" becomes 1024. Non-numeric text throws.
     */
    private fun String.decodeNullable(): Long? = takeIf { it.isNotEmpty() }?.toLong()
}
