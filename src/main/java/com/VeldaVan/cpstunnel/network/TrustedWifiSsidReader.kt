/*
 * Tracks the SSID of the Wi-Fi network the device uses for internet access and reports each change
 * through the optional listener. On API 31 and above, start registers a network callback that
 * keeps one candidate per Wi-Fi network. Every capability change or loss recomputes the preferred
 * SSID and publishes it only when it differs from the last one. stop unregisters the callback,
 * clears the candidates and publishes null. Below API 31, start and stop do nothing and
 * currentSsid reads the WifiManager connection info directly.
 */
package com.VeldaVan.cpstunnel.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import java.util.concurrent.ConcurrentHashMap

class TrustedWifiSsidReader(
    context: Context,
    private val onSsidChanged: ((String?) -> Unit)? = null,
) {
    private val appContext = context.applicationContext
    private val connectivityManager = appContext.getSystemService(ConnectivityManager::class.java)!!
    private val wifiManager = appContext.getSystemService(WifiManager::class.java)!!
    /**
     * Keyed by Network so that onLost removes exactly that network's entry; it is written from
     * callbacks and read from the public methods.
     */
    private val candidates = ConcurrentHashMap<Network, WifiCandidate>()
    private val callbackLock = Any()

    @Volatile
    private var callbackRegistered = false

    @Volatile
    private var publishedSsid: String? = null

    /**
     * Lazy so the callback object is only built on the API 31+ path that uses it.
     */
    private val modernCallback by lazy { createModernCallback() }

    fun start() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        synchronized(callbackLock) {
            // Skips a second registration of the same callback object.
            if (callbackRegistered) return
            val request = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            // Any exception from registration is swallowed and the flag stays false, so a later
            // start call tries again.
            runCatching {
                connectivityManager.registerNetworkCallback(request, modernCallback)
                callbackRegistered = true
            }
        }
        // Runs outside the lock and seeds a value from the active network before any callback
        // arrives.
        publishBestCandidate()
    }

    fun stop() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        synchronized(callbackLock) {
            if (callbackRegistered) {
                runCatching { connectivityManager.unregisterNetworkCallback(modernCallback) }
                callbackRegistered = false
            }
        }
        candidates.clear()
        publish(null)
    }

    fun currentSsid(): String? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return legacyCurrentSsid()
        // If nothing is cached yet, the active network is queried and a non-null result is
        // published, which also notifies the listener.
        return publishedSsid ?: currentSsidFromActiveNetwork()?.also(::publish)
    }

    private fun createModernCallback(): ConnectivityManager.NetworkCallback {
        // Location info is needed so that WifiInfo carries the SSID.
        return object : ConnectivityManager.NetworkCallback(
            ConnectivityManager.NetworkCallback.FLAG_INCLUDE_LOCATION_INFO
        ) {
            override fun onCapabilitiesChanged(
                network: Network,
                networkCapabilities: NetworkCapabilities,
            ) {
                val candidate = networkCapabilities.toCandidate()
                if (candidate == null) {
                    candidates.remove(network)
                } else {
                    candidates[network] = candidate
                }
                publishBestCandidate()
            }

            override fun onLost(network: Network) {
                candidates.remove(network)
                publishBestCandidate()
            }
        }
    }

    private fun publishBestCandidate() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        // A validated network wins over any other; with A unvalidated and B validated, B's SSID is
        // chosen. Map iteration order decides among equals.
        val selected = candidates.values.firstOrNull { it.validated }?.ssid
            ?: candidates.values.firstOrNull()?.ssid
            ?: currentSsidFromActiveNetwork()
        publish(selected)
    }

    private fun publish(next: String?) {
        // The listener fires only on a real change, so repeated identical results stay silent.
        if (publishedSsid == next) return
        publishedSsid = next
        onSsidChanged?.invoke(next)
    }

    private fun currentSsidFromActiveNetwork(): String? {
        val active = connectivityManager.activeNetwork ?: return null
        return connectivityManager
            .getNetworkCapabilities(active)
            ?.toCandidate()
            ?.ssid
    }

    private fun NetworkCapabilities.toCandidate(): WifiCandidate? {
        if (!hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return null
        // Networks that carry VPN transport alongside Wi-Fi give no candidate.
        if (hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return null
        if (!hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return null
        val wifiInfo = transportInfo as? WifiInfo ?: return null
        // An SSID that normalizeSsid maps to null gives no candidate.
        val ssid = TrustedWifiPolicy.normalizeSsid(wifiInfo.ssid) ?: return null
        return WifiCandidate(ssid, hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
    }

    /**
     * Used below API 31; any exception yields null.
     */
    private fun legacyCurrentSsid(): String? = runCatching {
        TrustedWifiPolicy.normalizeSsid(wifiManager.connectionInfo?.ssid)
    }.getOrNull()

    private data class WifiCandidate(val ssid: String, val validated: Boolean)
}
