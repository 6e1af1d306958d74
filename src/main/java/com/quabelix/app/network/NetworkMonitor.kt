/*
 * Tracks the device's default network and publishes each reading as a NetworkStatus through a
 * read-only StateFlow. start registers a default-network callback and reads the active network at
 * once. After that, availability and capability events go through updateStatus, and a lost network
 * resets the state to the offline default. updateStatus chooses one transport kind, reads the
 * Wi-Fi SSID and BSSID only when fine location permission is granted, and builds the label and
 * signal fields. stop unregisters the callback, and refresh re-reads the active network on demand.
 */
package com.quabelix.app.network

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import androidx.core.content.ContextCompat
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * A BSSID equal to this value, in any letter case, is dropped by cleanBssid.
 */
private const val DEFAULT_MAC_PLACEHOLDER = "02:00:00:00:00:00"

class NetworkMonitor(context: Context) {
    private val appContext = context.applicationContext
    private val connectivityManager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * The cast allows null, so a missing Wi-Fi service makes the legacy identity lookup return
     * null instead of throwing.
     */
    private val wifiManager = appContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager

    /**
     * Holds the offline default until start, refresh or a callback event reads a network.
     */
    private val _status = MutableStateFlow(NetworkStatus())
    val status: StateFlow<NetworkStatus> = _status.asStateFlow()

    private val callback =
        object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                updateStatus(network, connectivityManager.getNetworkCapabilities(network))
            }

            override fun onCapabilitiesChanged(
                network: Network,
                networkCapabilities: NetworkCapabilities,
            ) {
                updateStatus(network, networkCapabilities)
            }

            // Any loss reported to this default-network callback resets the state to the offline
            // default.
            override fun onLost(network: Network) {
                _status.value = NetworkStatus()
            }
        }

    /**
     * The permission is checked on every read, so a grant or revocation takes effect at the next
     * update.
     */
    private val hasLocationPermission: Boolean
        get() = ContextCompat.checkSelfPermission(
            appContext,
            Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED

    fun start() {
        // Any exception from registration or the first read is swallowed, and the status keeps its
        // previous value.
        runCatching {
            connectivityManager.registerDefaultNetworkCallback(callback)
            val activeNetwork = connectivityManager.activeNetwork
            updateStatus(activeNetwork, connectivityManager.getNetworkCapabilities(activeNetwork))
        }
    }

    fun stop() {
        // Wrapped so that calling stop twice, or without start, does not throw.
        runCatching {
            connectivityManager.unregisterNetworkCallback(callback)
        }
    }

    /**
     * Unlike start, this is not wrapped in runCatching, so exceptions from the manager reach the
     * caller.
     */
    fun refresh() {
        val activeNetwork = connectivityManager.activeNetwork
        updateStatus(activeNetwork, connectivityManager.getNetworkCapabilities(activeNetwork))
    }

    @Suppress("DEPRECATION")
    private fun updateStatus(
        network: Network?,
        capabilities: NetworkCapabilities? = null,
    ) {
        // With no active network or no capabilities, the status is reset to offline.
        if (network == null || capabilities == null) {
            _status.value = NetworkStatus()
            return
        }

        // The order of checks breaks ties: a network with both Wi-Fi and cellular transports is
        // classed as WIFI. OFFLINE is never produced here.
        val kind = when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> TransportKind.WIFI
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> TransportKind.CELLULAR
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> TransportKind.ETHERNET
            else -> TransportKind.UNKNOWN
        }

        val wifiIdentity = if (kind == TransportKind.WIFI) {
            extractWifiIdentity(capabilities)
        } else {
            null
        }
        // The Wi-Fi label falls back from SSID to BSSID to the generic text. For example, a null
        // SSID with a readable BSSID gives the BSSID.
        val label = when (kind) {
            TransportKind.WIFI -> wifiIdentity?.ssid ?: wifiIdentity?.bssid ?: "Wi-Fi"
            TransportKind.CELLULAR -> "Cellular"
            TransportKind.ETHERNET -> "Ethernet"
            TransportKind.UNKNOWN -> "Connected"
            TransportKind.OFFLINE -> "Offline"
        }

        // signalStrength is only read on API 29 (Q) and later; older versions report null.
        val signalDbm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            capabilities.signalStrength
        } else {
            null
        }

        // isMetered comes from the active network, not from the network argument. isConnected is
        // always true here.
        _status.value =
            NetworkStatus(
                transportKind = kind,
                label = label,
                signalDbm = signalDbm,
                isMetered = connectivityManager.isActiveNetworkMetered,
                isConnected = kind != TransportKind.OFFLINE,
                ssid = wifiIdentity?.ssid,
                bssid = wifiIdentity?.bssid,
            )
    }

    @Suppress("DEPRECATION")
    private fun extractWifiIdentity(capabilities: NetworkCapabilities): WifiIdentity? {
        if (!hasLocationPermission) return null
        // On API 29 and later, the WifiInfo in the capabilities is used. If transportInfo is not a
        // WifiInfo, the code falls through to the deprecated WifiManager.connectionInfo.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val transportInfo = capabilities.transportInfo
            if (transportInfo is WifiInfo) {
                return WifiIdentity(
                    ssid = cleanSsid(transportInfo.ssid),
                    bssid = cleanBssid(transportInfo.bssid),
                )
            }
        }
        val legacyInfo = wifiManager?.connectionInfo ?: return null
        return WifiIdentity(
            ssid = cleanSsid(legacyInfo.ssid),
            bssid = cleanBssid(legacyInfo.bssid),
        )
    }

    private fun cleanSsid(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        // Android wraps UTF-8 SSIDs in double quotes, so "Home" becomes Home. The unknown marker
        // is compared after the quotes are removed.
        val cleaned = raw.replace("\"", "")
        return if (cleaned == "<unknown ssid>") null else cleaned
    }

    private fun cleanBssid(raw: String?): String? =
        raw.takeIf { !it.isNullOrBlank() && it != "<unknown ssid>" && it.lowercase(Locale.ROOT) != DEFAULT_MAC_PLACEHOLDER }

    private data class WifiIdentity(
        val ssid: String?,
        val bssid: String?,
    )
}
