package com.quabelix.app.licensing

import android.content.Context
import android.util.Log
import com.quabelix.app.models.LicenseInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * License validation logic.
 * Performs online validation with the licensing server.
 * Supports both plain license keys (XXXX-XXXX-XXXX-XXXX) and short codes (6-50 chars).
 */
object LicenseValidator {
    private const val TAG = "LicenseValidator"

    /**
     * Validate a license key or short code.
     * This performs online validation with the licensing server.
     * If the input is a short code, it looks up the full license key first.
     *
     * @param context Application context
     * @param licenseKey The license key or short code to validate
     * @return ValidationResult indicating success or failure
     */
    suspend fun validate(context: Context, licenseKey: String): ValidationResult {
        // Surrounding whitespace is dropped before format checks and before the key is sent.
        val trimmed = licenseKey.trim()
        if (trimmed.isBlank()) {
            return ValidationResult.Invalid("Please enter a license key")
        }

        // Check if it's already a plain key format (XXXX-XXXX-XXXX-XXXX)
        // If so, validate directly with server
        if (isPlainLicenseKey(trimmed)) {
            // The plain pattern accepts only upper case, so a lower-case key of this shape fails
            // here. At 19 characters of letters, digits and dashes it then matches isShortCode and
            // goes through lookup instead.
            return validateWithServer(context, trimmed)
        }

        // If it looks like a short code (6-50 chars, alphanumeric/dashes),
        // look it up on the server first
        if (isShortCode(trimmed)) {
            Log.d(TAG, "Detected short code, looking up full license key...")
            return lookupAndValidate(context, trimmed)
        }

        // If it's neither format, try to validate it anyway (server will reject if invalid)
        return validateWithServer(context, trimmed)
    }

    /**
     * Check if the input is a plain license key format (XXXX-XXXX-XXXX-XXXX).
     */
    private fun isPlainLicenseKey(input: String): Boolean {
        // Must match plain key format: XXXX-XXXX-XXXX-XXXX
        val plainPattern = Regex("^[A-Z0-9]{4}-[A-Z0-9]{4}-[A-Z0-9]{4}-[A-Z0-9]{4}$")
        return plainPattern.matches(input)
    }

    /**
     * Check if the input looks like a short code.
     * Short codes are 6-50 characters, alphanumeric with dashes.
     */
    private fun isShortCode(input: String): Boolean {
        // Short codes are 6-50 chars, alphanumeric/dashes
        if (input.length < 6 || input.length > 50) return false
        // The 6 to 50 length bounds are checked above, since the pattern only limits the
        // characters.
        val shortCodePattern = Regex("^[a-zA-Z0-9\\-]+$")
        return shortCodePattern.matches(input)
    }

    /**
     * Look up a license by short code and then validate the full key.
     */
    private suspend fun lookupAndValidate(context: Context, code: String): ValidationResult = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Looking up license code (${code.length} chars)")
            val request = LicenseLookupRequest(code = code, product = "quabelix")
            val response = LicensingRetrofitClient.api.lookupLicenseByCode(request)

            Log.d(TAG, "Lookup response code: ${response.code()}")

            if (!response.isSuccessful) {
                val errorBody = response.errorBody()?.string()
                Log.e(TAG, "Lookup request failed: ${response.code()}, error: $errorBody")
                return@withContext when (response.code()) {
                    404 -> ValidationResult.Invalid("License not found for code: $code")
                    403 -> ValidationResult.Invalid("License is not valid")
                    else -> ValidationResult.NetworkError("Server error: ${response.code()}")
                }
            }

            val body = response.body()
            // The key itself is never logged, only whether it is present.
            Log.d(TAG, "Lookup response: success=${body?.success}, licenseKey=${if (body?.licenseKey != null) "<redacted>" else "null"}")

            // Support both 'licenseKey' and 'jwt' field names from server
            val fullLicenseKey = body?.licenseKey ?: body?.jwt

            // A 2xx reply with success false or no key yields Invalid, not NetworkError, so
            // callers treat it as a rejection.
            if (body == null || !body.success || fullLicenseKey.isNullOrBlank()) {
                val error = body?.error ?: body?.message ?: "License not found"
                Log.e(TAG, "Lookup failed: $error")
                return@withContext ValidationResult.Invalid(error)
            }

            Log.d(TAG, "Lookup successful, validating full license key...")
            // Now validate the full license key with the server
            return@withContext validateWithServer(context, fullLicenseKey)
        } catch (e: Exception) {
            Log.e(TAG, "Lookup error: ${e.message}", e)
            ValidationResult.NetworkError("Failed to lookup license: ${e.message}")
        }
    }

    /**
     * Validate a license key with the server.
     */
    suspend fun validateWithServer(context: Context, licenseKey: String): ValidationResult = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Validating license with server...")
            val request = LicenseValidateRequest(licenseKey = licenseKey, productSlug = "quabelix")
            val response = LicensingRetrofitClient.api.validateLicense(request)

            Log.d(TAG, "Validate response code: ${response.code()}")

            if (response.isSuccessful) {
                val body = response.body()
                Log.d(TAG, "Validate response: valid=${body?.valid}, error=${body?.error}")

                if (body != null && body.valid) {
                    // Update last validation time
                    LicenseRepository.setLastValidationTime(context, System.currentTimeMillis())

                    val license = body.license
                    // Zero stands for a missing or unparsable expiry. A missing issue time falls
                    // back to now.
                    val expiresAt = license?.expiresAt?.let { parseIsoDate(it) } ?: 0L
                    val issuedAt = license?.issuedAt?.let { parseIsoDate(it) } ?: System.currentTimeMillis()
                    val customerId = license?.customerId ?: license?.email ?: "Unknown"
                    val tier = license?.features ?: emptyList()

                    // Without a server id, the submitted key becomes the id.
                    val info = LicenseInfo(
                        licenseId = license?.id ?: licenseKey,
                        customerId = customerId,
                        issuedAt = issuedAt,
                        expiresAt = expiresAt,
                        features = tier
                    )

                    Log.i(TAG, "License validated successfully: ${license?.id}")
                    return@withContext ValidationResult.Valid(info)
                } else {
                    val error = body?.error ?: body?.message ?: "License validation failed"
                    Log.w(TAG, "License invalid: $error")
                    // Check if expired
                    if (error.contains("expired", ignoreCase = true)) {
                        return@withContext ValidationResult.Expired(System.currentTimeMillis())
                    }
                    return@withContext ValidationResult.Invalid(error)
                }
            } else {
                val errorBody = response.errorBody()?.string()
                Log.e(TAG, "Validation request failed: ${response.code()}, error: $errorBody")

                // If offline, use cached validation if recent enough
                if (!LicenseRepository.needsRevalidation(context) && LicenseRepository.loadLicense(context) == licenseKey) {
                    Log.i(TAG, "Using cached validation (offline mode)")
                    // Cached results carry zero times, no features and the key itself as id.
                    return@withContext ValidationResult.Valid(
                        LicenseInfo(
                            licenseId = licenseKey,
                            customerId = "Cached",
                            issuedAt = 0,
                            expiresAt = 0,
                            features = emptyList()
                        )
                    )
                }

                return@withContext when (response.code()) {
                    400 -> ValidationResult.Invalid("Invalid license format")
                    404 -> ValidationResult.Invalid("License not found")
                    403 -> ValidationResult.Invalid("License is revoked or not valid for this product")
                    else -> ValidationResult.NetworkError("Server error: ${response.code()}")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Validation error: ${e.message}", e)

            // Offline mode: use cached validation if available
            if (!LicenseRepository.needsRevalidation(context) && LicenseRepository.loadLicense(context) == licenseKey) {
                Log.i(TAG, "Using cached validation (network error, offline mode)")
                return@withContext ValidationResult.Valid(
                    LicenseInfo(
                        licenseId = licenseKey,
                        customerId = "Cached",
                        issuedAt = 0,
                        expiresAt = 0,
                        features = emptyList()
                    )
                )
            }

            return@withContext ValidationResult.NetworkError("Network error: ${e.message}")
        }
    }

    /**
     * Parse ISO date string to timestamp.
     */
    private fun parseIsoDate(dateString: String): Long {
        return try {
            val format = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US)
            format.timeZone = java.util.TimeZone.getTimeZone("UTC")
            // Handle both with and without timezone
            val cleanDate = dateString.replace("Z", "").substringBefore(".")
            format.parse(cleanDate)?.time ?: 0L
        } catch (e: Exception) {
            Log.w(TAG, "Failed to parse date: $dateString", e)
            0L
        }
    }

    /**
     * Perform periodic re-validation of the stored license.
     */
    suspend fun performPeriodicValidation(context: Context): Boolean {
        // With no stored license this returns false without any network call.
        val licenseKey = LicenseRepository.loadLicense(context) ?: return false

        // Invalid or Expired clears the stored license, while NetworkError keeps it.
        // validateWithServer may already have returned a cached Valid.
        return when (val result = validateWithServer(context, licenseKey)) {
            is ValidationResult.Valid -> {
                Log.i(TAG, "Periodic validation succeeded")
                true
            }
            is ValidationResult.Invalid, is ValidationResult.Expired -> {
                Log.w(TAG, "Periodic validation failed, clearing license")
                LicenseRepository.clearLicense(context)
                false
            }
            is ValidationResult.NetworkError -> {
                Log.w(TAG, "Periodic validation network error, keeping license")
                true // Keep license on network errors
            }
        }
    }
}
