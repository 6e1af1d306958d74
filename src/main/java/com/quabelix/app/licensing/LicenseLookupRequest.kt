package com.quabelix.app.licensing

import kotlinx.serialization.Serializable

/**
 * Serializable payload for a license lookup.
 */
@Serializable
data class LicenseLookupRequest(
    val code: String,
    val product: String? = null,
    val productId: String? = null,
)
