package com.VeldaVan.cpstunnel.device

import android.net.Uri
import kotlin.text.Regex

object PairingConfigParser {
    private const val DEFAULT_SERVICE_URL = "https://api.service.example"
    private val codePattern = Regex("^[0-9]{6}-[0-9]{6}$")

    fun parse(raw: String): PairingConfig {
        val uri = Uri.parse(raw.trim())
        if (!uri.scheme.equals("cpstunnel", ignoreCase = true) ||
            !uri.host.equals("pair", ignoreCase = true)
        ) {
            throw IllegalArgumentException("Это не код добавления устройства")
        }
        // A missing service parameter becomes empty, which fromCode replaces with the default
        // address.
        return fromCode(uri.getQueryParameter("code").orEmpty(), uri.getQueryParameter("service").orEmpty())
    }

    fun fromCode(rawCode: String, rawServiceUrl: String = DEFAULT_SERVICE_URL): PairingConfig {
        // Only plain spaces are stripped, so "123456 - 654321" passes while tabs inside the code
        // do not.
        val code = rawCode.trim().replace(" ", "")
        if (!codePattern.matches(code)) {
            throw IllegalArgumentException("Введите код в формате 123456-654321")
        }
        val serviceBase = rawServiceUrl.trim().trimEnd('/').ifBlank { DEFAULT_SERVICE_URL }
        val serviceUri = Uri.parse(serviceBase)
        if (!serviceUri.scheme.equals("https", ignoreCase = true) || serviceUri.host.isNullOrBlank()) {
            throw IllegalArgumentException("Некорректный адрес сервиса")
        }
        return PairingConfig(code, serviceBase)
    }
}
