package com.quabelix.app.licensing

import kotlinx.serialization.Serializable

/**
 * Serializable result of a license lookup.
 */
@Serializable
data class LicenseLookupResponse(
    val success: Boolean = false,
    val jwt: String? = null,
    val licenseKey: String? = null,
    val message: String? = null,
    val error: String? = null,
)
