/*
 * Keeps the app's UI behind a license check at launch and passes any APK-like file URI from the
 * launching intent to the Compose UI. In onCreate, the splash screen stays up while a coroutine
 * loads the stored key and validates it off the main thread. The result either shows content or
 * sends the user to activation. The keepSplashScreen and pendingApkUri fields connect the startup
 * coroutine, the redirect and onNewIntent. A later intent carrying an APK URI triggers a recreate,
 * which runs the whole check again.
 */
package com.quabelix.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.quabelix.app.licensing.ActivationActivity
import com.quabelix.app.licensing.LicenseRepository
import com.quabelix.app.licensing.LicenseValidationWorker
import com.quabelix.app.licensing.LicenseValidator
import com.quabelix.app.licensing.ValidationResult
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    private var pendingApkUri: Uri? = null
    private var keepSplashScreen = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val splashScreen = installSplashScreen()
        // The splash stays up until keepSplashScreen turns false, which happens either just before
        // content is shown or inside redirectToActivation.
        splashScreen.setKeepOnScreenCondition { keepSplashScreen }

        // One-time migration from the legacy license store
        LicenseRepository.migrateFromLegacyStore(this)

        // When isValid is false, redirectToActivation has already started activation and finished
        // this activity, so no content is set.
        lifecycleScope.launch {
            val isValid = checkLicenseOnStartup()
            if (isValid) {
                // The intent is read only after the license passes.
                pendingApkUri = extractApkUri(intent)
                keepSplashScreen = false
                showMainContent()
            }
        }
    }

    /**
     * Returns true only for Valid, or for NetworkError while no revalidation is due. Invalid and
     * Expired clear the stored key and cancel the periodic worker before redirecting.
     */
    private suspend fun checkLicenseOnStartup(): Boolean {
        val licenseKey = LicenseRepository.loadLicense(this)
        if (licenseKey.isNullOrBlank()) {
            redirectToActivation()
            return false
        }

        // Validation runs on the IO dispatcher so the splash keeps drawing during the check.
        val result = withContext(Dispatchers.IO) {
            LicenseValidator.validate(this@MainActivity, licenseKey)
        }

        return when (result) {
            is ValidationResult.Valid -> {
                LicenseValidationWorker.schedule(this)
                true
            }
            is ValidationResult.Invalid -> {
                LicenseRepository.clearLicense(this)
                LicenseValidationWorker.cancel(this)
                redirectToActivation()
                false
            }
            is ValidationResult.Expired -> {
                // Expired license → block app
                LicenseRepository.clearLicense(this)
                LicenseValidationWorker.cancel(this)
                redirectToActivation()
                false
            }
            is ValidationResult.NetworkError -> {
                // Offline — allow access until revalidation is needed
                if (!LicenseRepository.needsRevalidation(this)) {
                    true
                } else {
                    redirectToActivation()
                    false
                }
            }
        }
    }

    private fun redirectToActivation() {
        keepSplashScreen = false
        val intent = Intent(this, ActivationActivity::class.java).apply {
            // CLEAR_TASK together with NEW_TASK empties the task, so going back cannot return to
            // this activity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        startActivity(intent)
        finish()
    }

    private fun showMainContent() {
        // The URI is taken and cleared so it is handed to the UI once.
        val apkUri = pendingApkUri
        pendingApkUri = null
        setContent {
            CompositionLocalProvider(
                LocalLifecycleOwner provides this
            ) {
                QuabeLixApp(apkUri)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Calling setIntent makes getIntent return the newest intent, which the recreated activity
        // reads in onCreate.
        setIntent(intent)
        val uri = extractApkUri(intent)
        // Intents without an APK-like URI cause no recreate.
        if (uri != null) {
            pendingApkUri = uri
            recreate()
        }
    }

    private fun extractApkUri(intent: Intent?): Uri? {
        if (intent == null) return null
        return try {
            val action = intent.action
            val uri = intent.data
            // Only VIEW and INSTALL_PACKAGE actions are considered, and every other action yields
            // null.
            if (action == Intent.ACTION_VIEW || action == Intent.ACTION_INSTALL_PACKAGE) {
                if (uri != null) {
                    val mimeType = try {
                        // If the type lookup throws, the type is treated as unknown and the file
                        // extension decides.
                        contentResolver.getType(uri)
                    } catch (e: Exception) { null }
                    val path = uri.path?.lowercase(Locale.ROOT) ?: ""
                    // Either a matching type or a matching extension is enough. For example, a
                    // path ending in "/Game.XAPK" lowercases to ".xapk" and is accepted even with
                    // a null type.
                    val isApkOrXapk = mimeType == "application/vnd.android.package-archive" ||
                            mimeType == "application/octet-stream" ||
                            path.endsWith(".apk") || path.endsWith(".xapk") ||
                            path.endsWith(".apkm") || path.endsWith(".apks")
                    if (isApkOrXapk) uri else null
                } else null
            } else null
        } catch (e: Exception) {
            // Any failure is logged and turned into null, so the UI starts without a URI.
            Log.e("MainActivity", "Error extracting APK URI", e)
            null
        }
    }
}
