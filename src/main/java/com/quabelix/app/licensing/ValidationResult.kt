package com.quabelix.app.licensing

import com.quabelix.app.models.LicenseInfo

/**
 * Result of a license validation attempt.
 */
sealed class ValidationResult {
    /**
     * License is valid.
     */
    data class Valid(val licenseInfo: LicenseInfo) : ValidationResult()

    /**
     * License is expired.
     */
    data class Expired(val expirationTime: Long) : ValidationResult()

    /**
     * License is invalid.
     */
    data class Invalid(val reason: String) : ValidationResult()

    /**
     * Network error occurred.
     */
    data class NetworkError(val message: String) : ValidationResult()
}
