/*
 * Removes the stored license from both the legacy store and the repository, cancels background
 * license validation, and then marks the UI as having no license.
 */
package com.quabelix.app.ui

import android.content.Context
import com.quabelix.app.data.LicenseStore
import com.quabelix.app.licensing.LicenseRepository
import com.quabelix.app.licensing.LicenseValidationWorker
import com.quabelix.app.models.LicenseStatus
import kotlinx.coroutines.flow.update

internal suspend fun QuabeLixViewModel.clearLicense(context: Context) {
    // Clear legacy storage
    LicenseStore.clear(context)
    // Clear new repository
    LicenseRepository.clearLicense(context)
    // Stop background validation worker
    LicenseValidationWorker.cancel(context)
    // The state changes only after storage and the worker are cleared.
    _uiState.update {
        it.copy(
            licenseStatus = LicenseStatus.MISSING,
            licenseInfo = null,
            message = "License removed. Paste a new one to continue."
        )
    }
}
