/*
 * Copies this app's install-unknown-apps permission into the UI state, reading it fresh on each
 * call.
 */
package com.quabelix.app.ui

import android.content.Context
import kotlinx.coroutines.flow.update

internal suspend fun QuabeLixViewModel.checkUnknownSourcesPermission(context: Context) {
    val hasPermission = context.packageManager.canRequestPackageInstalls()
    _uiState.update {
        it.copy(canInstallUnknown = hasPermission)
    }
}
