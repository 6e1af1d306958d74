package com.quabelix.app.licensing

/**
 * Payload data extracted from a verified Quabelix JWT.
 */
data class JWTPayload(
    val sub: String,                      // licenseId (or other identifier)
    val customerId: String,               // Customer identifier
    val email: String?,                   // Customer email (may be absent)
    val product: String,                  // Product identifier
    val tier: String?,                    // License tier (may be absent)
    val features: List<String>,           // List of feature codes
    val iat: Long,                        // Issued at (Unix timestamp)
    val exp: Long,                        // Expiration (Unix timestamp), 0 = lifetime
    val iss: String                       // Issuer
) {
    /**
     * Check if the JWT has expired
     */
    val isExpired: Boolean
        get() = exp > 0 && System.currentTimeMillis() > exp * 1000

    /**
     * Get expiration time in milliseconds
     */
    val expirationTimeMillis: Long
        get() = exp * 1000
}
