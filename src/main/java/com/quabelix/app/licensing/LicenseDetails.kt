/*
 * Holds license data decoded with kotlinx.serialization, where any missing field takes its
 * default.
 */
package com.quabelix.app.licensing

import kotlinx.serialization.Serializable

/**
 * If the input omits isActive, the license counts as active, and features defaults to an empty
 * list.
 */
@Serializable
data class LicenseDetails(
    val id: String? = null,
    val customerId: String? = null,
    val email: String? = null,
    val product: ProductInfo? = null,
    val plan: String? = null,
    val tier: String? = null,
    val features: List<String> = emptyList(),
    val expiresAt: String? = null,
    val issuedAt: String? = null,
    val activatedAt: String? = null,
    val isActive: Boolean = true,
)
