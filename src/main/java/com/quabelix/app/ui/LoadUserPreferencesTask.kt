/*
 * Reads the saved logging preference into the UI state, where logIfEnabled checks it before
 * writing each log.
 */
package com.quabelix.app.ui

import android.content.Context
import com.quabelix.app.data.UserPreferencesManager
import kotlinx.coroutines.flow.update

internal suspend fun QuabeLixViewModel.loadUserPreferences(context: Context) {
    // Load persisted user preferences
    val loggingEnabled = UserPreferencesManager.isLoggingEnabled(context)
    _uiState.update {
        it.copy(loggingEnabled = loggingEnabled)
    }
}
