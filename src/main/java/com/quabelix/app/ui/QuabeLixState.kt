/*
 * Holds everything one screen shows as a single immutable value: the chosen APK's Uri and parsed
 * info, install permission and progress, scan outcome and counts, lab report, license result and
 * update dialog. Its defaults describe a fresh screen where nothing is chosen, unscanned, lab
 * idle, license unverified and no dialog.
 */
package com.quabelix.app.ui

import android.net.Uri
import com.quabelix.app.models.ApkInfo
import com.quabelix.app.models.LicenseInfo
import com.quabelix.app.models.LicenseStatus
import com.quabelix.app.models.lab.LabReport
import com.quabelix.app.models.lab.LabStatus
import com.quabelix.app.models.virustotal.LastAnalysisStats
import com.quabelix.app.update.UpdateInfo

/**
 * As a data class, any change is made with copy, giving a new instance, and equality compares
 * every field.
 */
data class QuabeLixState(
    val selectedUri: Uri? = null,
    val apkInfo: ApkInfo? = null,
    val canInstallUnknown: Boolean = false,
    val scanStatus: ScanStatus = ScanStatus.UNSCANNED,
    val scanStats: LastAnalysisStats? = null,
    val scanResult: VirusTotalScanResult? = null,
    val isInstalling: Boolean = false,
    val isInstalled: Boolean = false,
    val loggingEnabled: Boolean = false,
    val message: String? = null,
    val labStatus: LabStatus = LabStatus.IDLE,
    val labReport: LabReport? = null,
    val isLabVisible: Boolean = false,
    val licenseStatus: LicenseStatus = LicenseStatus.UNVERIFIED,
    val licenseInfo: LicenseInfo? = null,
    val showUpdateDialog: Boolean = false,
    val updateInfo: UpdateInfo? = null,
    val isForceUpdate: Boolean = false
)
