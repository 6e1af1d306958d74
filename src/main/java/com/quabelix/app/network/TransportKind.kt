/*
 * Enumerates network transports plus the offline state NetworkMonitor reports.
 */
package com.quabelix.app.network

enum class TransportKind {
    WIFI,
    CELLULAR,
    ETHERNET,
    UNKNOWN,
    OFFLINE,
}
