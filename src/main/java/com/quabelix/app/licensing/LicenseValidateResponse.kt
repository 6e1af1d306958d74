package com.quabelix.app.licensing

import kotlinx.serialization.Serializable

/**
 * Serializable result of a license validation; a missing valid reads as false.
 */
@Serializable
data class LicenseValidateResponse(
    val valid: Boolean = false,
    val error: String? = null,
    val message: String? = null,
    val license: LicenseDetails? = null,
)
