/*
 * License data with millisecond timestamps. An expiresAt of zero or less means no expiry, so
 * isExpired is false and expiresInDays is null.
 */
package com.quabelix.app.models

import java.util.concurrent.TimeUnit

data class LicenseInfo(
    val licenseId: String,
    val customerId: String,
    val issuedAt: Long,
    val expiresAt: Long,
    val features: List<String>
) {
    val isExpired: Boolean
        get() = expiresAt > 0 && System.currentTimeMillis() > expiresAt

    val expiresInDays: Long?
        get() = if (expiresAt <= 0) null else {
            val diffMillis = expiresAt - System.currentTimeMillis()
            // A past expiry gives 0. Otherwise the days round down, so 36 hours left gives 1.
            if (diffMillis < 0) 0L else TimeUnit.MILLISECONDS.toDays(diffMillis)
        }
}
