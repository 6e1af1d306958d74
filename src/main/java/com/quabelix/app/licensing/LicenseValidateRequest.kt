/*
 * Serializable request holding a license key, an optional machine id and an optional product slug.
 */
package com.quabelix.app.licensing

import kotlinx.serialization.Serializable

@Serializable
data class LicenseValidateRequest(
    val licenseKey: String,
    val key: String? = null,
    val machineId: String? = null,
    val productSlug: String? = null
) {
    /**
     * Sends the same value in both licenseKey and key.
     */
    constructor(licenseKey: String, productSlug: String?) : this(
        licenseKey = licenseKey,
        key = licenseKey,
        machineId = null,
        productSlug = productSlug
    )
}
