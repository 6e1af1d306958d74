/*
 * Runs an update check that skips the throttle and reports the outcome either way, as the update
 * dialog or as a snackbar.
 */
package com.quabelix.app.ui

import android.content.Context
import com.quabelix.app.update.UpdateManager
import kotlinx.coroutines.flow.update

internal suspend fun QuabeLixViewModel.forceCheckForUpdatesAndPublish(context: Context) {
    // Force check (ignores throttle)
    val updateInfo = UpdateManager.checkForUpdate(context)

    // Unlike the throttled check, a null result also gets user feedback here.
    if (updateInfo != null) {
        val isForce = UpdateManager.isForceUpdate(updateInfo)
        _uiState.update {
            it.copy(
                showUpdateDialog = true,
                updateInfo = updateInfo,
                isForceUpdate = isForce
            )
        }
    } else {
        // No update available - show snackbar
        showSnackbar("You're on the latest version!")
    }
}
