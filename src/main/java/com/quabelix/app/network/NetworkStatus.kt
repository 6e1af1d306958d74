/*
 * Immutable snapshot of network state, with offline defaults and a display description.
 */
package com.quabelix.app.network

data class NetworkStatus(
    val transportKind: TransportKind = TransportKind.OFFLINE,
    val label: String = "Offline",
    val signalDbm: Int? = null,
    val isMetered: Boolean = false,
    val isConnected: Boolean = false,
    val ssid: String? = null,
    val bssid: String? = null,
) {
    /**
     * When connected, the SSID is preferred, then the label.
     */
    val description: String
        get() = if (!isConnected) "Offline" else ssid ?: label
}
