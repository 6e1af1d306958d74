package com.quabelix.app.install

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.net.Uri
import androidx.core.content.ContextCompat
import com.quabelix.app.ui.isDeviceOwnerInstalled
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Installs without a prompt through a PackageInstaller session when the app is device owner;
 * otherwise hands the APK to the system installer.
 */
object SilentPackageInstaller {
    private const val ACTION_INSTALL_STATUS = "com.quabelix.app.INSTALL_STATUS"

    suspend fun install(context: Context, apkUri: Uri, packageName: String?): InstallResult {
        if (!isDeviceOwnerInstalled(context)) {
            return launchSystemInstaller(context, apkUri)
        }
        return try {
            installWithSession(context, apkUri, packageName)
        } catch (e: Exception) {
            InstallResult.Error(e.message ?: e.javaClass.simpleName)
        }
    }

    private fun launchSystemInstaller(context: Context, apkUri: Uri): InstallResult {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(apkUri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return try {
            context.startActivity(intent)
            InstallResult.UserActionRequired
        } catch (e: Exception) {
            InstallResult.Error(e.message ?: "No installer available")
        }
    }

    private suspend fun installWithSession(context: Context, apkUri: Uri, packageName: String?): InstallResult {
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        packageName?.let { params.setAppPackageName(it) }
        val sessionId = installer.createSession(params)
        val session = installer.openSession(sessionId)
        val copied = withContext(Dispatchers.IO) {
            context.contentResolver.openInputStream(apkUri)?.use { input ->
                session.openWrite("base.apk", 0, -1).use { output ->
                    input.copyTo(output)
                    session.fsync(output)
                }
                true
            } ?: false
        }
        if (!copied) {
            session.abandon()
            return InstallResult.Error("Could not read the APK.")
        }

        // The session reports its outcome to this receiver once committed.
        val outcome = CompletableDeferred<InstallResult>()
        val action = "$ACTION_INSTALL_STATUS.$sessionId"
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context, intent: Intent) {
                val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                outcome.complete(
                    when (status) {
                        PackageInstaller.STATUS_SUCCESS -> InstallResult.Success
                        PackageInstaller.STATUS_FAILURE_ABORTED -> InstallResult.Cancelled
                        PackageInstaller.STATUS_PENDING_USER_ACTION -> InstallResult.UserActionRequired
                        else -> InstallResult.Error(
                            intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "Installer status $status"
                        )
                    }
                )
            }
        }
        ContextCompat.registerReceiver(context, receiver, IntentFilter(action), ContextCompat.RECEIVER_NOT_EXPORTED)
        try {
            val statusIntent = PendingIntent.getBroadcast(
                context,
                sessionId,
                Intent(action).setPackage(context.packageName),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            )
            session.commit(statusIntent.intentSender)
            session.close()
            return outcome.await()
        } finally {
            context.unregisterReceiver(receiver)
        }
    }
}
