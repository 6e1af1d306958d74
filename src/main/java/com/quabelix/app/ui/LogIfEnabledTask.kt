package com.quabelix.app.ui

import android.content.Context
import com.quabelix.app.utils.ActionLogger

internal suspend fun QuabeLixViewModel.logIfEnabled(context: Context, message: String) {
    // The message goes to ActionLogger as is, with nothing added, and only while logging is on.
    if (!_uiState.value.loggingEnabled) return
    ActionLogger.log(context, message)
}
