/*
 * Passes the update info to the update manager's download without touching UI state.
 */
package com.quabelix.app.ui

import android.content.Context
import com.quabelix.app.update.UpdateInfo
import com.quabelix.app.update.UpdateManager

internal suspend fun QuabeLixViewModel.downloadUpdate(context: Context, info: UpdateInfo) {
    UpdateManager.downloadUpdate(context, info)
}
