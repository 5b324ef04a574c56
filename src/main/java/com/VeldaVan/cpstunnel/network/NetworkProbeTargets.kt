/*
 * Supplies probe URLs. relayProbe trims the function URL and appends op=probe after '&' if a query
 * already exists, else after '?'.
 */
package com.VeldaVan.cpstunnel.network

object NetworkProbeTargets {
    const val OPEN_INTERNET_URL = "https://pikabu.ru/"

    fun relayProbe(functionUrl: String): String {
        val trimmed = functionUrl.trim()
        val separator = if ('?' in trimmed) '&' else '?'
        return "$trimmed${separator}op=probe"
    }
}
