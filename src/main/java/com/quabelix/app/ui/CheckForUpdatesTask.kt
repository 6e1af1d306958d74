/*
 * Runs a throttled update check and publishes any found update to the UI state so that the update
 * dialog appears.
 */
package com.quabelix.app.ui

import android.content.Context
import com.quabelix.app.update.UpdateManager
import kotlinx.coroutines.flow.update

internal suspend fun QuabeLixViewModel.checkForUpdatesAndPublish(context: Context) {
    // Silently check (respects throttle)
    val updateInfo = UpdateManager.checkForUpdateIfNeeded(context)

    // A null result leaves the state untouched: no dialog, no message.
    if (updateInfo != null) {
        val isForce = UpdateManager.isForceUpdate(updateInfo)
        _uiState.update {
            it.copy(
                showUpdateDialog = true,
                updateInfo = updateInfo,
                isForceUpdate = isForce
            )
        }
    }
}
