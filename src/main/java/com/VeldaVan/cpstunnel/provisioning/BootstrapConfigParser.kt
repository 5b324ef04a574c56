package com.VeldaVan.cpstunnel.provisioning

import com.VeldaVan.cpstunnel.config.ClientConfigValidator

import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

object BootstrapConfigParser {
    fun parse(raw: String): BootstrapConfig {
        // Any failure from the URI constructor becomes IllegalArgumentException, so callers handle
        // one exception type.
        val uri = runCatching { URI(raw.trim()) }.getOrElse { throw IllegalArgumentException("Некорректный QR") }
        if (!uri.scheme.equals("cpstunnel", ignoreCase = true) || !uri.host.equals("import", ignoreCase = true)) {
            throw IllegalArgumentException("Это не QR-код импорта доступа")
        }

        val query = parseQuery(uri.rawQuery.orEmpty())
        if (query["v"] != "1") throw IllegalArgumentException("Неподдерживаемая версия QR-конфигурации")

        val serviceUrl = query["server"].orEmpty().trim().trimEnd('/')
        val parsedServer = runCatching { URI(serviceUrl) }.getOrNull()
        // A missing server becomes an empty string. That parses to a URI with a null scheme, so it
        // fails the HTTPS check here.
        if (!parsedServer?.scheme.equals("https", ignoreCase = true) || parsedServer?.host.isNullOrBlank()) {
            throw IllegalArgumentException("В QR отсутствует корректный HTTPS сервер конфигурации")
        }

        val token = query["token"].orEmpty().trim()
        if (token.length < 16) throw IllegalArgumentException("В QR отсутствует корректный токен доступа")
        val fallbackUrl = query["fallback"]?.trim()?.takeIf { it.isNotEmpty() }
        if (fallbackUrl != null && !ClientConfigValidator.isValidFunctionUrl(fallbackUrl)) {
            throw IllegalArgumentException("Некорректный адрес резервного обхода в QR")
        }

        return BootstrapConfig(serviceUrl, token, fallbackUrl)
    }

    /**
     * associate keeps the last pair, so a repeated key such as v=2&v=1 resolves to "1". A part
     * without '=', such as "v", maps to an empty value.
     */
    private fun parseQuery(raw: String): Map<String, String> = raw.split('&')
        .filter { it.isNotEmpty() }
        .associate {
            val parts = it.split('=', limit = 2)
            decode(parts[0]) to decode(parts.getOrElse(1) { "" })
        }

    private fun decode(value: String): String = URLDecoder.decode(value, StandardCharsets.UTF_8.name())
}
