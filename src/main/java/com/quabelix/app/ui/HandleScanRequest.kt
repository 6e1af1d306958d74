/*
 * Takes the Result from fetchVirusTotalStats, computed on the IO dispatcher, and applies one of
 * two branches to _uiState, each followed by a logIfEnabled entry. The success path keeps the
 * returned status and stats; the failure path discards both.
 */
package com.quabelix.app.ui

import android.content.Context
import com.quabelix.app.models.ApkInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * Runs the VirusTotal lookup on the IO dispatcher and publishes the outcome to the UI state.
 */
internal suspend fun QuabeLixViewModel.handleScanRequest(
    apkInfo: ApkInfo,
    apiKey: String,
    context: Context
) {
    val vtResult = withContext(Dispatchers.IO) { fetchVirusTotalStats(apkInfo, apiKey) }
    // The pair is destructured here; stats is null only in the 404 case, where status is UNKNOWN.
    vtResult.onSuccess { (status, stats) ->
        _uiState.update {
            it.copy(
                scanStatus = status,
                scanStats = stats,
                message = when (status) {
                    ScanStatus.DANGEROUS -> "VirusTotal flagged this APK."
                    ScanStatus.CLEAN -> "VirusTotal found no threats."
                    ScanStatus.UNKNOWN -> "Not in VirusTotal database - install at your discretion."
                    else -> null
                }
            )
        }
        logIfEnabled(
            context,
            "Scan complete for ${apkInfo.packageName}: ${status.name}" +
                (stats?.let { " (malicious=${it.malicious}, suspicious=${it.suspicious})" } ?: " (no VT record)")
        )
    }
    // Failures put the exception text into the message and fall back to UNSCANNED, so a rejected
    // key (401 or 403) shows "VirusTotal API key rejected.".
    vtResult.onFailure { e ->
        _uiState.update {
            it.copy(
                scanStatus = ScanStatus.UNSCANNED,
                scanStats = null,
                message = e.message ?: "Unable to scan the file."
            )
        }
        logIfEnabled(context, "Scan failed: ${e.message}")
    }
}
