/*
 * Parsing runs off the main thread. On success the parsed ApkInfo replaces the previous one, and
 * earlier scan stats and the lab report are cleared so a new file never shows the last file's
 * results. On failure selectedUri and apkInfo are also cleared, leaving nothing to scan.
 */
package com.quabelix.app.ui

import android.content.Context
import android.net.Uri
import com.quabelix.app.models.lab.LabStatus
import com.quabelix.app.security.TrustedPublishers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * Parses the selected APK on the IO dispatcher and resets the scan and lab state for it.
 */
internal suspend fun QuabeLixViewModel.handleUriSelected(context: Context, uri: Uri) {
    val parseResult = withContext(Dispatchers.IO) { parseApkInBackground(context, uri) }
    parseResult.onSuccess { info ->
        val trusted = TrustedPublishers.isTrusted(info.packageName, info.signatureHash)
        // A package whose name and signature hash match TrustedPublishers starts as TRUSTED
        // instead of UNSCANNED.
        _uiState.update {
            it.copy(
                apkInfo = info,
                scanStatus = if (trusted) ScanStatus.TRUSTED else ScanStatus.UNSCANNED,
                scanStats = null,
                labStatus = LabStatus.IDLE,
                labReport = null,
                message = if (trusted) {
                    // With no publisher name the message reads "Trusted app from known publisher";
                    // otherwise it reads "Trusted app from " followed by the name.
                    val pub = TrustedPublishers.getPublisherName(info.packageName)
                    "Trusted app" + (pub?.let { " from $it" } ?: " from known publisher")
                } else {
                    "APK Parsed Successfully"
                }
            )
        }
        // The version falls back to versionCode when versionName is null, giving for example
        // "Parsed com.example.app (42) [TRUSTED]".
        logIfEnabled(
            context,
            "Parsed ${info.packageName} (${info.versionName ?: info.versionCode})" +
                if (trusted) " [TRUSTED]" else ""
        )
    }
    parseResult.onFailure { e ->
        _uiState.update {
            it.copy(
                selectedUri = null,
                apkInfo = null,
                scanStatus = ScanStatus.UNSCANNED,
                scanStats = null,
                labStatus = LabStatus.IDLE,
                labReport = null,
                message = "Error: ${e.message ?: "Could not parse file."}"
            )
        }
        logIfEnabled(context, "Failed to parse APK: ${e.message}")
    }
}
