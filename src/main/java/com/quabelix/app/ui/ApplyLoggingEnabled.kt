package com.quabelix.app.ui

import android.content.Context
import com.quabelix.app.data.UserPreferencesManager
import com.quabelix.app.utils.ActionLogger
import kotlinx.coroutines.flow.update

/**
 * Persists the logging preference, mirrors it into the UI state and records the change.
 */
internal suspend fun QuabeLixViewModel.applyLoggingEnabled(context: Context, enabled: Boolean) {
    UserPreferencesManager.setLoggingEnabled(context, enabled)
    _uiState.update { it.copy(loggingEnabled = enabled) }
    try {
        ActionLogger.log(
            context,
            "Mission logging ${if (enabled) "enabled" else "disabled"}"
        )
    } catch (_: Throwable) {
        // Intentional: must never crash from logging.
    }
}
