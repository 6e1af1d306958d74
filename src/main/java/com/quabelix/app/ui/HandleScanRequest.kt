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
    vtResult.onSuccess { (s, stats) ->
        _uiState.update {
            it.copy(
                scanStatus = s,
                labStats = stats,
                message = s.takeIf { st ->
                    st.equals(ScanStatus.DANGEROUS)
                }?.let {
                    "VirusTotal flagged this APK."
                } ?: s.takeIf { st ->
                    st.equals(ScanStatus.CLEAN)
                }?.let {
                    "VirusTotal found no threats."
                } ?: s.takeIf { st ->
                    st.equals(ScanStatus.UNKNOWN)
                }?.let {
                    "Not in VirusTotal database - install at your discretion."
                }
            )
        }
        logIfEnabled(
            context,
            "Scan complete for ${apkInfo.packageName}: ${s.name}" +
                (stats?.let { " (malicious=${it.malicious}, suspicious=${it.suspicious})" } ?: " (no VT record)")
        )
    }
    vtResult.onFailure { e ->
        _uiState.update {
            it.copy(
                scanStatus = ScanStatus.UNSCANNED,
                labStats = null,
                message = e.message ?: "Unable to scan the file."
            )
        }
        logIfEnabled(context, "Scan failed: ${e.message}")
    }
}
