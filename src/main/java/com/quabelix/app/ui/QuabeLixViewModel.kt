/*
 * Gates APK selection, VirusTotal scanning, Mini Lab analysis and installation behind a license
 * check, and also exposes app-update actions. License state is read from a cache first, then from
 * a stored raw payload. The payload is checked by LicenseValidator or LicenseVerifier, and only a
 * VALID licenseStatus lets the APK actions pass ensureLicense. An APK moves from onUriSelected,
 * which parses it and applies certificate pinning, to onScanRequested and launchMiniLab, which
 * read the apkInfo and selectedUri it leaves in state. Every outcome is reported through the
 * single message field, which the UI clears with onSnackbarShown, and action logging depends on
 * the loggingEnabled flag held in the same state.
 */
package com.quabelix.app.ui

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quabelix.app.R
import com.quabelix.app.data.LicenseStore
import com.quabelix.app.data.UserPreferencesManager
import com.quabelix.app.install.InstallResult
import com.quabelix.app.install.SilentPackageInstaller
import com.quabelix.app.licensing.LicenseRepository
import com.quabelix.app.licensing.LicenseValidationWorker
import com.quabelix.app.licensing.LicenseValidator
import com.quabelix.app.licensing.ValidationResult
import com.quabelix.app.models.LicenseStatus
import com.quabelix.app.models.lab.LabStatus
import com.quabelix.app.security.TrustedPublishers
import com.quabelix.app.update.UpdateManager
import com.quabelix.app.update.UpdateState
import com.quabelix.app.utils.ActionLogger
import com.quabelix.app.utils.ApkParser
import com.quabelix.app.utils.LicenseVerificationException
import com.quabelix.app.utils.LicenseVerifier
import com.quabelix.app.utils.MiniLabAnalyzer
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Holds all screen state in one QuabeLixState flow and changes it only through update, so
 * concurrent coroutines on IO and Main each apply their copy atomically. A Context is passed into
 * each call rather than stored, so the ViewModel holds no reference to it.
 */
class QuabeLixViewModel : ViewModel() {
    /**
     * Backing flow for all screen state, visible within the module. Every write uses update, so a
     * copy built from a stale value is retried rather than overwriting a concurrent change.
     */
    internal val _uiState = MutableStateFlow(QuabeLixState())
    /**
     * Read-only view that the UI collects.
     */
    val uiState: StateFlow<QuabeLixState> = _uiState.asStateFlow()
    
    /**
     * Check if Device Owner is installed and update state.
     */
    fun checkInstallationPermission(context: Context) {
        // Both checks run in order on the IO dispatcher, so checkUnknownSourcesPermission starts
        // only after isInstalled has been published.
        viewModelScope.launch(Dispatchers.IO) {
            val isDeviceOwnerInstalled = isDeviceOwnerInstalled(context)
            _uiState.update { it.copy(isInstalled = isDeviceOwnerInstalled) }
            checkUnknownSourcesPermission(context)
        }
    }

    fun loadUserPreferences(context: Context) {
        viewModelScope.launch(Dispatchers.IO) {
            val loggingEnabled = UserPreferencesManager.isLoggingEnabled(context)
            // The message is replaced only when logging is on. When logging is off, the existing
            // message is kept, so a pending snackbar is not cleared.
            _uiState.update { state ->
                state.copy(
                    loggingEnabled = loggingEnabled,
                    message = if (loggingEnabled) "Logging preference restored." else state.message
                )
            }
        }
    }

    fun loadLicense(context: Context) {
        viewModelScope.launch(Dispatchers.IO) {
            // First, try to load from cache (offline-first)
            val cached = LicenseRepository.getCachedLicense(context)
            // Only a cached entry whose status is VALID takes this shortcut. A cached EXPIRED or
            // INVALID entry, or no entry at all, falls through to the stored raw payload below.
            if (cached != null && cached.status == LicenseStatus.VALID) {
                _uiState.update {
                    it.copy(
                        licenseStatus = LicenseStatus.VALID,
                        licenseInfo = cached.licenseInfo,
                        message = "Welcome back! License ${cached.licenseInfo?.customerId ?: "restored"} from cache."
                    )
                }
                logIfEnabled(context, "License restored from cache for ${cached.licenseInfo?.customerId ?: "unknown"}")
                
                // Check if revalidation is needed (async, doesn't block UI)
                if (LicenseRepository.needsRevalidation(context)) {
                    logIfEnabled(context, "License cache expired, revalidating in background...")
                    // Revalidation reuses the raw payload held by LicenseStore. If none is stored,
                    // the VALID state just published from the cache stands unchanged.
                    val stored = LicenseStore.load(context)
                    if (stored != null) {
                        // Runs inside this same IO coroutine, so the worker below is scheduled
                        // only after validation returns. An Invalid or Expired result overwrites
                        // the VALID state published from the cache.
                        applyLicenseWithValidator(context, stored)
                    }
                }
                
                // Schedule periodic re-validation if not already scheduled
                LicenseValidationWorker.schedule(context)
                // Leaving here skips the legacy path, so a valid cache never reaches
                // LicenseVerifier.
                return@launch
            }

            // Fallback to legacy LicenseStore if no cached license
            val stored = LicenseStore.load(context)
            // Legacy path: the payload is checked by LicenseVerifier rather than LicenseValidator.
            // The worker is scheduled whatever the verification outcome.
            if (stored != null) {
                applyLicense(context, stored)
                // Schedule periodic re-validation
                LicenseValidationWorker.schedule(context)
            } else {
                // No license found
                _uiState.update {
                    // licenseInfo is left as it was; only the status and message change.
                    it.copy(
                        message = "QuabeLix is locked. Add your signed license payload to continue.",
                        licenseStatus = LicenseStatus.MISSING
                    )
                }
            }
        }
    }

    fun submitLicense(context: Context, rawLicense: String) {
        // A whitespace-only payload also counts as blank. It is rejected on the caller's thread
        // without launching a coroutine.
        if (rawLicense.isBlank()) {
            _uiState.update { it.copy(message = "Paste your license payload first.") }
            return
        }
        // Nothing is persisted here; applyLicenseWithValidator saves the payload only when the
        // result is Valid.
        viewModelScope.launch(Dispatchers.IO) {
            // Validate through LicenseValidator
            applyLicenseWithValidator(context, rawLicense)
        }
    }

    fun clearLicense(context: Context) {
        viewModelScope.launch(Dispatchers.IO) {
            // The cache is cleared, then the store, then the worker is cancelled, all before
            // MISSING is published. A later loadLicense therefore finds nothing to restore.
            LicenseRepository.clearCachedLicense(context)
            LicenseStore.clear(context)
            LicenseValidationWorker.cancel(context)
            _uiState.update {
                it.copy(
                    message = "License cleared. Enter your license to continue.",
                    licenseStatus = LicenseStatus.MISSING,
                    licenseInfo = null
                )
            }
            // Logged after the state change; whether it is written depends only on loggingEnabled.
            logIfEnabled(context, "License cleared")
        }
    }

    /**
     * Apply a license using LicenseValidator.
     */
    internal suspend fun applyLicenseWithValidator(context: Context, rawLicense: String) {
        // Maps each ValidationResult branch to one state change. Only Valid persists the payload
        // and schedules periodic re-validation.
        when (val result = LicenseValidator.validate(context, rawLicense)) {
            is ValidationResult.Valid -> {
                // Save to the license repository
                val licenseType = LicenseRepository.detectLicenseType(rawLicense)
                // The license type is derived from the raw payload and saved alongside it.
                LicenseRepository.saveLicense(context, rawLicense, licenseType)
                
                // Schedule periodic re-validation
                LicenseValidationWorker.schedule(context)
                
                _uiState.update {
                    it.copy(
                        message = "License activated for ${result.licenseInfo.customerId}.",
                        licenseStatus = LicenseStatus.VALID,
                        licenseInfo = result.licenseInfo
                    )
                }
                logIfEnabled(context, "License validated for ${result.licenseInfo.customerId}")
            }
            is ValidationResult.Invalid -> {
                // Invalid and Expired clear licenseInfo but leave the stored payload in place.
                // applyLicense, by contrast, clears LicenseStore on failure.
                _uiState.update {
                    it.copy(
                        message = "License rejected: ${result.reason}",
                        licenseStatus = LicenseStatus.INVALID,
                        licenseInfo = null
                    )
                }
            }
            is ValidationResult.Expired -> {
                _uiState.update {
                    it.copy(
                        message = "License has expired.",
                        licenseStatus = LicenseStatus.EXPIRED,
                        licenseInfo = null
                    )
                }
            }
            is ValidationResult.NetworkError -> {
                // For network errors, check if we have a valid cached license
                if (!LicenseRepository.needsRevalidation(context)) {
                    // While the cache does not need revalidation, the status is set to VALID and
                    // licenseInfo is left untouched.
                    _uiState.update {
                        it.copy(
                            message = "Offline mode: using cached validation.",
                            licenseStatus = LicenseStatus.VALID
                        )
                    }
                } else {
                    // Once the cache is stale, licenseStatus keeps whatever value it had, so a
                    // VALID set earlier from the cache remains VALID. Only the message reports the
                    // error.
                    _uiState.update {
                        it.copy(message = "Network error: ${result.message}")
                    }
                }
            }
        }
    }

    fun setLoggingEnabled(context: Context, enabled: Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            // The preference is persisted first, so the state never shows a value that was not
            // saved.
            UserPreferencesManager.setLoggingEnabled(context, enabled)
            _uiState.update { state ->
                state.copy(
                    loggingEnabled = enabled,
                    message = if (enabled) "Logging enabled." else "Logging disabled."
                )
            }
        }
    }

    fun logEvent(context: Context, message: String) {
        // Public entry point so UI code can log through the same loggingEnabled gate.
        logIfEnabled(context, message)
    }

    fun onUriSelected(context: Context, uri: Uri) {
        // If the license is not VALID, only a message is set and the previous selection stays
        // untouched.
        if (!ensureLicense(context, "select APKs")) return
        _uiState.update {
            // All per-APK results are reset before parsing starts. A scan result, lab report or
            // SUSPICIOUS status from the previous selection therefore never carries over to the
            // new URI.
            it.copy(
                selectedUri = uri,
                apkInfo = null,
                scanStatus = ScanStatus.UNSCANNED,
                scanResult = null,
                message = "Parsing APK...",
                labStatus = LabStatus.IDLE,
                labReport = null,
                isLabVisible = false
            )
        }

        // viewModelScope runs on the main dispatcher. Parsing and pin checks move to IO, and the
        // onSuccess and onFailure handlers run back on main. Any exception thrown by parseApk
        // reaches onFailure.
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    val info = ApkParser.parseApk(context, uri)
                    
                    // Signing certificate pinning validation
                    if (TrustedPublishers.hasCertificatePinning(info.packageName)) {
                        val certHash = info.signatureHash
                        
                        if (certHash == null) {
                            // Certificate hash couldn't be calculated
                            _uiState.update {
                                it.copy(
                                    message = "⚠️ Certificate verification failed: Could not extract certificate from ${info.packageName}",
                                    scanStatus = ScanStatus.SUSPICIOUS
                                )
                            }
                            // The package name is logged so the failed extraction can be traced to
                            // the selected APK.
                            logIfEnabled(context, "Certificate extraction failed for ${info.packageName}")
                            // Returns the parsed info instead of throwing, so onSuccess below
                            // still runs with it and sets apkInfo.
                            return@withContext info
                        }
                        
                        if (!TrustedPublishers.verifyCertificatePin(info.packageName, certHash)) {
                            // Certificate pinning validation failed
                            _uiState.update {
                                it.copy(
                                    message = "⚠️ CERTIFICATE MISMATCH: ${info.packageName} signature does not match expected certificate! This could be a security threat.",
                                    scanStatus = ScanStatus.SUSPICIOUS
                                )
                            }
                            // The hash actually received is logged so it can be compared against
                            // the expected pin.
                            logIfEnabled(context, "Certificate pinning FAILED for ${info.packageName} (got: $certHash)")
                            return@withContext info
                        } else {
                            // Certificate pinning validation succeeded
                            logIfEnabled(context, "Certificate pinning VERIFIED for ${info.packageName}")
                        }
                    }
                    
                    // Reached when the pin matches, or when the package has no pin at all.
                    info
                }
            }.onSuccess { info ->
                // A failed pin check keeps its SUSPICIOUS status and warning: the package name
                // alone must not make the APK trusted.
                if (_uiState.value.scanStatus == ScanStatus.SUSPICIOUS) {
                    // scanStatus was reset to UNSCANNED at selection, so SUSPICIOUS here normally
                    // comes from the pin checks above. apkInfo is still stored so scan and Mini
                    // Lab can run, but the TRUSTED branch is skipped.
                    _uiState.update { it.copy(apkInfo = info) }
                    return@onSuccess
                }
                // Check if package is from trusted publisher
                val isTrusted = TrustedPublishers.isTrusted(info.packageName, info.signatureHash)
                val publisherName = TrustedPublishers.getPublisherName(info.packageName)
                
                if (isTrusted) {
                    _uiState.update { state ->
                        state.copy(
                            apkInfo = info,
                            scanStatus = ScanStatus.TRUSTED,
                            message = "✓ Trusted app from ${publisherName ?: "known publisher"}"
                        )
                    }
                    logIfEnabled(context, "Selected APK: ${info.packageName} (Trusted: $publisherName)")
                } else {
                    // An untrusted APK keeps scanStatus UNSCANNED, which leaves the scan as the
                    // next step.
                    _uiState.update { state ->
                        state.copy(
                            apkInfo = info,
                            message = "Scan this APK with VirusTotal before installing."
                        )
                    }
                    logIfEnabled(context, "Selected APK from $uri")
                }
            }.onFailure { throwable ->
                _uiState.update {
                    // On failure, selectedUri is cleared as well. launchMiniLab then refuses to
                    // run until a new APK is picked. If the exception has no message, a fixed
                    // fallback text is used.
                    it.copy(
                        selectedUri = null,
                        apkInfo = null,
                        scanStatus = ScanStatus.UNSCANNED,
                        scanResult = null,
                        message = throwable.message ?: "Failed to read APK metadata."
                    )
                }
                logIfEnabled(context, "Failed to parse APK: ${throwable.message}")
            }
        }
    }

    fun onScanRequested(context: Context) {
        if (!ensureLicense(context, "scan APKs")) return
        // apkInfo comes from the latest onUriSelected. It is null while parsing is still running
        // or after parsing failed.
        val apkInfo = _uiState.value.apkInfo
        if (apkInfo == null) {
            _uiState.update { it.copy(message = "Select an APK before scanning.") }
            return
        }

        // The key comes from a string resource and is trimmed, so a whitespace-only value counts
        // as missing.
        val apiKey = context.getString(R.string.virustotal_api_key).trim()
        if (apiKey.isEmpty()) {
            _uiState.update {
                it.copy(message = "Add your VirusTotal API key to res/values/secrets.xml.")
            }
            return
        }

        // SCANNING is set before the trust check. On the trusted path it is overwritten with
        // TRUSTED in the same call.
        _uiState.update {
            it.copy(scanStatus = ScanStatus.SCANNING, scanResult = null)
        }

        logIfEnabled(context, "Starting VirusTotal scan for ${apkInfo.packageName}")

        // Check if package is from trusted publisher (skip scan)
        if (TrustedPublishers.isTrusted(apkInfo.packageName, apkInfo.signatureHash)) {
            val publisherName = TrustedPublishers.getPublisherName(apkInfo.packageName)
            _uiState.update {
                it.copy(
                    scanStatus = ScanStatus.TRUSTED,
                    scanResult = null,
                    message = "Trusted app from ${publisherName ?: "known publisher"} - scan skipped"
                )
            }
            logIfEnabled(context, "${apkInfo.packageName} is from trusted publisher, scan skipped")
            return
        }

        viewModelScope.launch {
            runCatching {
                // Runs in a launched coroutine. Any exception from the scan is routed to onFailure
                // instead of crashing the scope.
                VirusTotalScanner.scan(apkInfo, apiKey)
            }.onSuccess { result ->
                _uiState.update { state ->
                    val summary = result.summary()
                    // Example: malicious 0 and suspicious 2 gives "Do not sideload". A null stats
                    // gives "install at your discretion". Stats with both counts at 0 give "Looks
                    // clean".
                    val statusMessage = when {
                        result.malicious > 0 || result.suspicious > 0 ->
                            "$summary - Do not sideload this build."
                        result.stats == null -> "$summary - install at your discretion."
                        else -> "$summary - Looks clean."
                    }
                    // scanStatus is taken from result.status rather than derived from the counts
                    // used for the message.
                    state.copy(
                        scanResult = result,
                        scanStatus = result.status,
                        message = statusMessage
                    )
                }
                // The scan result formats its own log line for this package.
                logIfEnabled(context, result.toLogMessage(apkInfo.packageName))
            }.onFailure { throwable ->
                _uiState.update {
                    // scanResult stays null, as set when SCANNING began.
                    it.copy(
                        scanStatus = ScanStatus.ERROR,
                        message = throwable.message ?: "VirusTotal lookup failed."
                    )
                }
                logIfEnabled(context, "Scan error: ${throwable.message}")
            }
        }
    }

    fun onSnackbarShown() {
        // Called by the UI after showing a message, so the same message is not shown again on the
        // next collection.
        _uiState.update { it.copy(message = null) }
    }

    fun showSnackbar(message: String) {
        // Overwrites any message that has not been shown yet. installApk uses this to report its
        // result.
        _uiState.update { it.copy(message = message) }
    }

    private suspend fun applyLicense(context: Context, rawLicense: String) {
        // runCatching turns any throw from verify into the failure branch.
        val result = runCatching { LicenseVerifier.verify(rawLicense) }
        result.onSuccess { license ->
            LicenseStore.save(context, rawLicense)
            // An expired license still has its payload saved and licenseInfo kept, but the EXPIRED
            // status makes ensureLicense block every APK action.
            val status = if (license.isExpired) LicenseStatus.EXPIRED else LicenseStatus.VALID
            _uiState.update {
                it.copy(
                    message = when (status) {
                        LicenseStatus.VALID -> "License activated for ${license.customerId}."
                        LicenseStatus.EXPIRED -> "License expired on ${license.expiresAt}."
                        else -> null
                    },
                    licenseStatus = status,
                    licenseInfo = license
                )
            }
            // Only a VALID outcome is logged.
            if (status == LicenseStatus.VALID) {
                logIfEnabled(context, "License validated for ${license.customerId}")
            }
        }.onFailure { throwable ->
            val message = if (throwable is LicenseVerificationException) {
                throwable.message
            } else {
                throwable.message
            }
            // The rejected payload is deleted, so a later loadLicense cannot retry it from
            // LicenseStore.
            LicenseStore.clear(context)
            _uiState.update {
                it.copy(
                    message = "License rejected: ${message ?: "unknown error"}",
                    licenseStatus = LicenseStatus.INVALID,
                    licenseInfo = null
                )
            }
        }
    }

    private fun logIfEnabled(context: Context, message: String) {
        // The flag is read when this is called, and the write is launched on IO so callers never
        // wait for it. A message logged before loggingEnabled is set is dropped, not queued.
        if (!_uiState.value.loggingEnabled) return
        viewModelScope.launch(Dispatchers.IO) {
            ActionLogger.log(context, message)
        }
    }

    private fun ensureLicense(context: Context, action: String): Boolean {
        // Only VALID passes; EXPIRED, INVALID and MISSING all block the action and set a message
        // naming it.
        if (_uiState.value.licenseStatus == LicenseStatus.VALID) {
            return true
        }
        _uiState.update {
            it.copy(message = "Activate your QuabeLix license to $action.")
        }
        logIfEnabled(context, "Blocked action '$action' due to missing or invalid license")
        return false
    }

    fun launchMiniLab(context: Context) {
        if (!ensureLicense(context, "run Mini Lab")) return

        // Requires selectedUri rather than apkInfo. Mini Lab can therefore start while parsing is
        // still running, and apkInfo read below may then be null.
        val uri = _uiState.value.selectedUri
        if (uri == null) {
            _uiState.update {
                it.copy(message = "Select an APK before opening Mini Lab.")
            }
            return
        }

        // ANALYZING and visibility are published before the coroutine starts, so the lab panel
        // opens with progress at once.
        _uiState.update {
            it.copy(
                labStatus = LabStatus.ANALYZING,
                labReport = null,
                isLabVisible = true
            )
        }

        viewModelScope.launch {
            val apkInfo = _uiState.value.apkInfo
            // Analysis runs on the Default dispatcher. runCatching inside withContext returns a
            // Result, so any failure is handled back on main.
            val result = withContext(Dispatchers.Default) {
                runCatching { MiniLabAnalyzer.inspect(context, uri, apkInfo) }
            }

            result.onSuccess { report ->
                _uiState.update {
                    it.copy(
                        labStatus = LabStatus.READY,
                        labReport = report,
                        isLabVisible = true
                    )
                }
                // The finding count comes from the report that was just published.
                logIfEnabled(context, "Mini Lab completed with ${report.findings.size} findings")
            }.onFailure { throwable ->
                _uiState.update {
                    it.copy(
                        labStatus = LabStatus.ERROR,
                        labReport = null,
                        isLabVisible = true,
                        message = "Mini Lab failed: ${throwable.message ?: "Unknown error"}"
                    )
                }
                logIfEnabled(context, "Mini Lab failed: ${throwable.message}")
            }
        }
    }

    fun setLabVisibility(visible: Boolean) {
        _uiState.update { it.copy(isLabVisible = visible) }
    }

    /**
     * Install an APK via SilentPackageInstaller.
     */
    fun installApk(context: Context, apkUri: Uri) {
        // packageName is captured at call time and is null when no apkInfo is held. No license
        // check is made here.
        val packageName = _uiState.value.apkInfo?.packageName
        
        viewModelScope.launch {
            // isInstalling stays true across the install call and is reset at the end, after any
            // of the four results.
            _uiState.update { it.copy(isInstalling = true) }
            
            // Use SilentPackageInstaller to determine installation mode
            val result = SilentPackageInstaller.install(context, apkUri, packageName)
            
            // Each InstallResult branch only produces a snackbar message; no other state changes.
            when (result) {
                is InstallResult.Success -> {
                    // Silent install succeeded
                    showSnackbar("✓ Installation successful!")
                }
                is InstallResult.UserActionRequired -> {
                    // Normal mode - system installer was launched
                    showSnackbar("Confirm installation in the system dialog...")
                }
                is InstallResult.Cancelled -> {
                    // User cancelled the installation
                    showSnackbar("Installation cancelled")
                }
                is InstallResult.Error -> {
                    // Installation failed
                    showSnackbar("Installation failed: ${result.message}")
                }
            }
            
            _uiState.update { it.copy(isInstalling = false) }
        }
    }
    
    // ==================== UPDATE MANAGEMENT ====================
    
    /**
     * Check for updates.
     */
    fun checkForUpdates(context: Context) {
        // Delegates to checkForUpdatesAndPublish inside viewModelScope.
        viewModelScope.launch {
            checkForUpdatesAndPublish(context)
        }
    }
    
    /**
     * Force check for updates.
     */
    fun forceCheckForUpdates(context: Context) {
        // Same as checkForUpdates but delegates to forceCheckForUpdatesAndPublish.
        viewModelScope.launch {
            forceCheckForUpdatesAndPublish(context)
        }
    }
    
    /**
     * Download the available update.
     */
    fun downloadUpdate(context: Context) {
        // Returns silently when no update is known. The captured updateInfo is then handed to the
        // two-argument overload.
        val updateInfo = _uiState.value.updateInfo ?: return
        
        viewModelScope.launch {
            downloadUpdate(context, updateInfo)
        }
    }
    
    /**
     * Install the downloaded update.
     */
    fun installUpdate(context: Context) {
        // Reads UpdateManager's own state rather than uiState. Nothing happens unless that state
        // is ReadyToInstall, which supplies the APK path.
        val updateState = UpdateManager.updateState.value
        if (updateState is UpdateState.ReadyToInstall) {
            UpdateManager.installUpdate(context, File(updateState.apkPath))
        }
    }
    
    /**
     * Dismiss the update dialog.
     */
    fun dismissUpdateDialog(context: Context) {
        // Don't dismiss if this is a force update
        if (_uiState.value.isForceUpdate) return
        
        // Mark this version as dismissed
        val updateInfo = _uiState.value.updateInfo
        // With update info, the specific versionCode is remembered as dismissed; without it, the
        // dismissal is general.
        if (updateInfo != null) {
            UpdateManager.dismissVersion(context, updateInfo.versionCode)
        } else {
            UpdateManager.dismissUpdate()
        }
        
        // The dialog is hidden and updateInfo cleared, so a later downloadUpdate call returns
        // without doing anything.
        _uiState.update {
            it.copy(
                showUpdateDialog = false,
                updateInfo = null
            )
        }
    }

}
