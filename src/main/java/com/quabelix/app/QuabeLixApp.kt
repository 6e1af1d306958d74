package com.quabelix.app

import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import com.quabelix.app.data.FirstRunWarningManager
import com.quabelix.app.models.LicenseStatus
import com.quabelix.app.network.NetworkMonitor
import com.quabelix.app.ui.HomeScreen
import com.quabelix.app.ui.LabReportDialog
import com.quabelix.app.ui.QuabeLixViewModel
import com.quabelix.app.ui.UpdateDialog
import com.quabelix.app.update.UpdateManager

/**
 * The main screen once the license check has passed. [apkUri] is an APK handed in by another app;
 * it is selected as soon as the license has loaded as active.
 */
@Composable
fun QuabeLixApp(apkUri: Uri?) {
    val context = LocalContext.current
    val viewModel: QuabeLixViewModel = viewModel()
    val uiState by viewModel.uiState.collectAsState()
    val updateState by UpdateManager.updateState.collectAsState()
    val networkMonitor = remember { NetworkMonitor(context) }
    val networkStatus by networkMonitor.status.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    var showFirstRunWarning by remember { mutableStateOf(FirstRunWarningManager.shouldShow(context)) }
    var pendingApkUri by remember { mutableStateOf(apkUri) }

    LaunchedEffect(Unit) {
        viewModel.loadUserPreferences(context)
        viewModel.loadLicense(context)
        viewModel.checkInstallationPermission(context)
        viewModel.checkForUpdates(context)
    }
    LaunchedEffect(uiState.licenseStatus) {
        val uri = pendingApkUri
        if (uri != null && uiState.licenseStatus == LicenseStatus.VALID) {
            pendingApkUri = null
            viewModel.onUriSelected(context, uri)
        }
    }
    LaunchedEffect(uiState.message) {
        uiState.message?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.onSnackbarShown()
        }
    }
    DisposableEffect(networkMonitor) {
        networkMonitor.start()
        onDispose { networkMonitor.stop() }
    }

    MaterialTheme {
        Scaffold(snackbarHost = { SnackbarHost(snackbarHostState) }) { padding ->
            Box(Modifier.padding(padding)) {
                HomeScreen(
                    uiState,
                    onSelectApk = { viewModel.onUriSelected(context, it) },
                    onScan = { viewModel.onScanRequested(context) },
                    onAnalyze = { viewModel.launchMiniLab(context) },
                    onShowLab = { viewModel.setLabVisibility(true) },
                    onInstall = { viewModel.installApk(context, it) },
                    onLicenseKey = { viewModel.submitLicense(context, it) },
                    onClear = { viewModel.clearLicense(context) },
                    onLoggingChange = { viewModel.setLoggingEnabled(context, it) },
                    onUpgrade = { viewModel.forceCheckForUpdates(context) },
                    networkStatus = networkStatus
                )
            }
        }

        if (showFirstRunWarning) {
            AlertDialog(
                onDismissRequest = { showFirstRunWarning = false },
                title = { Text(stringResource(R.string.first_run_title)) },
                text = { Text(stringResource(R.string.first_run_message)) },
                confirmButton = {
                    TextButton(onClick = {
                        FirstRunWarningManager.markShown(context)
                        showFirstRunWarning = false
                    }) { Text(stringResource(R.string.first_run_primary)) }
                },
                dismissButton = {
                    TextButton(onClick = { showFirstRunWarning = false }) { Text(stringResource(R.string.first_run_secondary)) }
                }
            )
        }
        val updateInfo = uiState.updateInfo
        if (uiState.showUpdateDialog && updateInfo != null) {
            UpdateDialog(
                updateInfo,
                uiState.isForceUpdate,
                updateState,
                onDownload = { viewModel.downloadUpdate(context) },
                onInstall = { viewModel.installUpdate(context) },
                onLater = { viewModel.dismissUpdateDialog(context) }
            )
        }
        if (uiState.isLabVisible) {
            LabReportDialog(uiState.labStatus, uiState.labReport, onClose = { viewModel.setLabVisibility(false) })
        }
    }
}
