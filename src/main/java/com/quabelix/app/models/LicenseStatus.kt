/*
 * Outcomes of a license check, including a license not yet verified and no license at all.
 */
package com.quabelix.app.models

enum class LicenseStatus {
    UNVERIFIED,
    VALID,
    EXPIRED,
    INVALID,
    MISSING
}
