package com.quabelix.app.ui

import android.net.Uri
import androidx.compose.runtime.Composable
import com.quabelix.app.models.ApkInfo
import com.quabelix.app.models.lab.ArchiveEntry
import com.quabelix.app.models.lab.ArchiveEntryType
import com.quabelix.app.models.lab.ArchiveExplorer
import com.quabelix.app.models.lab.FileSummary
import com.quabelix.app.models.lab.LabFinding
import com.quabelix.app.models.lab.LabOverview
import com.quabelix.app.models.lab.LabReport
import com.quabelix.app.models.lab.LabSeverity
import com.quabelix.app.models.lab.LabStatus
import com.quabelix.app.models.lab.PermissionSummary
import com.quabelix.app.models.lab.SignatureLineageResult
import com.quabelix.app.models.lab.SignatureLineageStatus
import com.quabelix.app.models.lab.SignatureProfile
import com.quabelix.app.network.NetworkStatus
import com.quabelix.app.network.TransportKind

/**
 * Holds the composable used to preview the home screen with filled-in sample data. Certificate
 * dates are offsets from the current time, so the validity windows stay current on every run. The
 * installed signature was issued 400 days ago and expires in 200 days. The incoming one was issued
 * 10 days ago and expires in 300. The L suffix keeps the arithmetic in Long: 400 × 86,400,000 ms =
 * 34,560,000,000, which is above Int's maximum of 2,147,483,647. The two profiles have different
 * hashes, matching the DRIFT status, and both are listed as known signers. All callbacks are
 * empty, so interacting with the preview does nothing.
 */
internal object HomeScreenPreview {
  // Sample data used to preview the home screen.
  val content: @Composable () -> Unit = {
    val info = ApkInfo(appLabel = "QuabeLix", packageName = "com.quabelix.app", versionName = "1.0", versionCode = 1L, sizeBytes = 1_234_567L, sha256 = "A1B2C3D4E5F6...", signatureHash = "A1B2C3D4E5F6...", permissions = listOf(
      "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA"))
    val installedSignature = SignatureProfile("OLDHASH", "CN=QuabeLix Authority, O=QuabeLix", "CN=QuabeLix", System.currentTimeMillis() - 400L*24*60*60*1000, System.currentTimeMillis() + 200L*24*60*60*1000)
    val incomingSignature = SignatureProfile("NEWHASH", "CN=Unknown", "CN=Unknown", System.currentTimeMillis() - 10L*24*60*60*1000, System.currentTimeMillis() + 300L*24*60*60*1000)
    val signatureLineage = SignatureLineageResult(
      status = SignatureLineageStatus.DRIFT,
      baseline = installedSignature,
      current = incomingSignature,
      knownSigners = listOf(installedSignature, incomingSignature)
    )
    val apkExplorer = ArchiveExplorer(entries = listOf(
      ArchiveEntry("AndroidManifest.xml", 2048L, ArchiveEntryType.TEXT, preview = "<manifest package=\"com.demo\" />"),
      ArchiveEntry("classes.dex", 524288L, ArchiveEntryType.DEX, preview = null),
      ArchiveEntry("assets/config.json", 1024L, ArchiveEntryType.ASSET, preview = "{\"telemetry\":true}")
    ))
    val labReport = LabReport(
      overview = LabOverview.fromApkInfo(info),
      permissions = PermissionSummary(
        dangerous = listOf("android.permission.READ_SMS"),
        signature = listOf("android.permission.INSTALL_PACKAGES"),
        other = listOf("android.permission.ACCESS_NETWORK_STATE")
      ),
      files = FileSummary(
        totalEntries = 200,
        dexFiles = 3,
        nativeLibraries = listOf("libnative-lib.so"),
        assetEntries = listOf("tracking.cfg"),
        suspiciousEntries = listOf("assets/frida.config")
      ),
      findings = listOf(LabFinding("demo", LabSeverity.CRITICAL, "Demo issue", "Preview detail", "Do something")),
      signatureLineage = signatureLineage,
      archiveExplorer = apkExplorer
    )
    HomeScreen(
      QuabeLixState(selectedUri = Uri.parse("file:///data/user/0/com.quabelix.app/cache/quabelix.apk"), apkInfo = info, scanStatus = ScanStatus.CLEAN, labStatus = LabStatus.READY, labReport = labReport),
      onSelectApk = {}, onScan = {}, onAnalyze = {}, onShowLab = {}, onInstall = {}, onLicenseKey = {}, onClear = {}, onLoggingChange = {}, onUpgrade = {}, networkStatus = NetworkStatus(TransportKind.WIFI, "Wi-Fi", -55, isConnected = true, ssid = "Hangar 32", bssid = "d4:7a:bc:12:90:aa"))
  }
  
}
