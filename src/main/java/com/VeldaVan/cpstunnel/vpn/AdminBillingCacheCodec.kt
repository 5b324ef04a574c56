/*
 * Turns an AdminBillingSnapshot into one versioned text line and parses it back. encode joins
 * fifteen top-level fields with '|' and each meter's eight fields with ','. Text fields are
 * URL-encoded, so neither separator can occur inside them. decode reverses the split and returns
 * null for blank input, a wrong field count, another version tag, unparseable numbers or
 * non-finite amounts.
 */
package com.VeldaVan.cpstunnel.vpn

import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

object AdminBillingCacheCodec {

    /**
     * Written as field 0. decode rejects any other tag, so after a layout change under a new tag,
     * old cached strings decode to null.
     */
    private const val VERSION = "v1"

    fun encode(value: AdminBillingSnapshot): String {
        fun enc(value: String): String =
            URLEncoder.encode(value, StandardCharsets.UTF_8.name())

        // Fields go in the order parseMeter reads them, with the flag as 1/0 and the encoded unit
        // last, e.g. "1.5,10.0,8.5,0.0,15.0,0,0.0,GB".
        fun meter(value: AdminBillingMeter): String =
            listOf(
                value.used,
                value.freeLimit,
                value.remaining,
                value.paid,
                value.percent,
                if (value.exceeded) 1 else 0,
                value.approxPaidCostRub,
                enc(value.unit),
            ).joinToString(",")

        // Position here equals the index decode reads: 0 version, 8 to 10 meters, 11
        // receivedAtMillis, 14 error.
        return listOf(
            VERSION,
            enc(value.period),
            enc(value.syncedAt),
            if (value.stale) "1" else "0",
            enc(value.currency),
            value.actualCost.toString(),
            value.actualCredit.toString(),
            value.actualExpense.toString(),
            meter(value.egress),
            meter(value.functionCalls),
            meter(value.functionGBHours),
            value.receivedAtMillis.toString(),
            if (value.configured) "1" else "0",
            if (value.available) "1" else "0",
            enc(value.error),
        ).joinToString("|")
    }

    fun decode(raw: String?): AdminBillingSnapshot? {
        fun dec(value: String): String =
            URLDecoder.decode(value, StandardCharsets.UTF_8.name())

        fun parseMeter(row: String): AdminBillingMeter? {
            val parts = row.split(',')
            // Any other count makes this return null, which decode turns into a thrown error.
            if (parts.size != 8) {
                return null
            }
            val meter = AdminBillingMeter(
                used = parts[0].toDouble(),
                freeLimit = parts[1].toDouble(),
                remaining = parts[2].toDouble(),
                paid = parts[3].toDouble(),
                percent = parts[4].toDouble(),
                exceeded = parts[5] == "1",
                approxPaidCostRub = parts[6].toDouble(),
                unit = dec(parts[7]),
            )
            require(meter.used.isFinite() && meter.freeLimit.isFinite() && meter.remaining.isFinite())
            require(meter.paid.isFinite() && meter.percent.isFinite() && meter.approxPaidCostRub.isFinite())
            return meter
        }

        // Any thrown exception becomes null through getOrNull, including number parsing, require,
        // error() on a bad meter and malformed percent escapes.
        return runCatching {
            if (raw.isNullOrBlank()) {
                return@runCatching null
            }
            val parts = raw.split('|')
            if (parts.size != 15 || parts[0] != VERSION) {
                return@runCatching null
            }
            AdminBillingSnapshot(
                period = dec(parts[1]),
                syncedAt = dec(parts[2]),
                stale = parts[3] == "1",
                currency = dec(parts[4]),
                actualCost = parts[5].toDouble(),
                actualCredit = parts[6].toDouble(),
                actualExpense = parts[7].toDouble(),
                egress = parseMeter(parts[8]) ?: error("bad egress"),
                functionCalls = parseMeter(parts[9]) ?: error("bad calls"),
                functionGBHours = parseMeter(parts[10]) ?: error("bad gbh"),
                receivedAtMillis = parts[11].toLong(),
                configured = parts[12] == "1",
                available = parts[13] == "1",
                error = dec(parts[14]),
            )
        }.getOrNull()?.takeIf {
            // Top-level amounts get the same finiteness check after parsing, so one non-finite
            // total discards the whole snapshot.
            it.actualCost.isFinite() &&
                it.actualCredit.isFinite() &&
                it.actualExpense.isFinite()
        }
    }
}
