package com.quabelix.app.ui

import android.content.Context
import com.quabelix.app.data.LicenseStore
import com.quabelix.app.licensing.LicenseRepository
import com.quabelix.app.models.LicenseStatus
import kotlinx.coroutines.flow.update

internal suspend fun QuabeLixViewModel.loadLicense(context: Context) {
    // Load from LicenseRepository (new system)
    // Fallback to LicenseStore (legacy) if LicenseRepository is empty
    val repoLicense = LicenseRepository.loadLicense(context)
    LicenseRepository.getLicenseType(context)

    // If repo is empty, check legacy storage for migration
    if (repoLicense.isNullOrBlank()) {
        val legacyKey = LicenseStore.load(context)
        if (!legacyKey.isNullOrBlank()) {
            // Migrate legacy key to new repository
            val detectedType = LicenseRepository.detectLicenseType(legacyKey)
            // The key is saved before the legacy store is cleared, so a failure in between leaves
            // it in at least one store.
            LicenseRepository.saveLicense(context, legacyKey, detectedType)
            LicenseStore.clear(context) // Clear legacy storage after migration
            // A migrated key is validated the same way as a repository key.
            applyLicenseWithValidator(context, legacyKey)
        } else {
            // No license anywhere
            _uiState.update {
                // Only status and expiry are reset; the message keeps its previous value.
                it.copy(
                    licenseStatus = LicenseStatus.MISSING,
                    licenseInfo = null
                )
            }
        }
    } else {
        // Use repository license
        applyLicenseWithValidator(context, repoLicense)
    }
}
