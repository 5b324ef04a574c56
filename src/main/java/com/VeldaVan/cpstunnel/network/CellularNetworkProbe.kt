/*
 * Tests a given Android Network by sending a single HTTP request through it and reporting whether
 * any status code came back. The open-internet check sends HEAD to a fixed target. The relay check
 * sends an empty POST, and only when the function URL has the expected https prefix. Both checks
 * share probeUrl, which turns every exception or timeout into false.
 */
package com.VeldaVan.cpstunnel.network

import android.net.Network
import java.net.HttpURLConnection
import java.net.URL

class CellularNetworkProbe {
    fun probeOpenInternet(network: Network): Boolean =
        probeUrl(network, NetworkProbeTargets.OPEN_INTERNET_URL, method = "HEAD") { it in 100..599 }

    /**
     * Any other URL, including a blank one, gives false with no request; an accepted URL is
     * trimmed and passed to NetworkProbeTargets.relayProbe.
     */
    fun probeRelay(network: Network, functionUrl: String): Boolean =
        functionUrl.trim().takeIf { it.startsWith("https://functions.yandexcloud.net/") }
            ?.let(NetworkProbeTargets::relayProbe)
            ?.let { probeUrl(network, it, method = "POST") { code -> code in 100..599 } }
            ?: false

    private fun probeUrl(
        network: Network,
        rawUrl: String,
        method: String,
        accepted: (Int) -> Boolean,
    ): Boolean {
        return runCatching {
            // Opening through network.openConnection sends the request over that network rather
            // than over the default route.
            val connection = network.openConnection(URL(rawUrl)) as HttpURLConnection
            try {
                // Redirects are not followed, so a 3xx answer is judged by its own code.
                connection.instanceFollowRedirects = false
                connection.connectTimeout = PROBE_TIMEOUT_MS
                connection.readTimeout = PROBE_TIMEOUT_MS
                connection.requestMethod = method
                connection.setRequestProperty("Cache-Control", "no-cache")
                connection.setRequestProperty("User-Agent", "CPSTunnel-NetworkProbe/4")
                // The POST gets a declared zero-length body, and the stream is opened and closed
                // before the response code is read.
                if (method == "POST") {
                    connection.doOutput = true
                    connection.setFixedLengthStreamingMode(0)
                    connection.outputStream.use { }
                }
                // Reading responseCode performs the request; any code from 100 to 599 counts as
                // reachable.
                accepted(connection.responseCode)
            } finally {
                connection.disconnect()
            }
        }.getOrDefault(false)
    }

    companion object {
        /**
         * Applied to both connect and read, so a probe can wait about four seconds at most.
         */
        private const val PROBE_TIMEOUT_MS = 2_000
    }
}
