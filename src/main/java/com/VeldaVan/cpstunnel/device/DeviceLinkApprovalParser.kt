/*
 * Turns a scanned device-link URI into a validated DeviceLinkApproval. parse accepts only the
 * cpstunnel scheme with the device-link host, then normalizes the code and service query
 * parameters, and every rejection throws IllegalArgumentException.
 */
package com.VeldaVan.cpstunnel.device

import android.net.Uri
import java.util.Locale

object DeviceLinkApprovalParser {
    /**
     * Three groups of four characters that exclude I, O, 0 and 1.
     */
    private val codePattern = Regex("^CPS-[A-HJ-NP-Z2-9]{4}-[A-HJ-NP-Z2-9]{4}-[A-HJ-NP-Z2-9]{4}$")

    fun parse(raw: String): DeviceLinkApproval {
        val uri = Uri.parse(raw.trim())
        if (!uri.scheme.equals("cpstunnel", ignoreCase = true) || !uri.host.equals("device-link", ignoreCase = true)) {
            throw IllegalArgumentException("Это не QR привязки компьютера")
        }
        return DeviceLinkApproval(
            normalizeCode(uri.getQueryParameter("code").orEmpty()),
            normalizeService(uri.getQueryParameter("service").orEmpty()),
        )
    }

    fun normalizeCode(raw: String): String {
        // For example "cps-abcd-efgh-23 45" becomes "CPS-ABCD-EFGH-2345", which matches the
        // pattern.
        val value = raw.trim().uppercase(Locale.ROOT).replace(" ", "")
        if (!codePattern.matches(value)) throw IllegalArgumentException("Код компьютера должен быть вида CPS-XXXX-XXXX-XXXX")
        return value
    }

    private fun normalizeService(raw: String): String {
        // A blank service falls back to a built-in address, trailing slashes are stripped, and
        // only https with a non-blank host passes.
        val value = raw.trim().trimEnd('/').ifBlank { "https://api.service.example" }
        val uri = Uri.parse(value)
        if (!uri.scheme.equals("https", ignoreCase = true) || uri.host.isNullOrBlank()) {
            throw IllegalArgumentException("Некорректный адрес сервиса")
        }
        return value
    }
}
