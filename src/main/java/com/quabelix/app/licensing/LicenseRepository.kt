/*
 * Stores a license key and its type in encrypted shared preferences, together with the time of the
 * last server validation and a migration flag. Each accessor reopens the encrypted store through
 * getEncryptedPrefs, so no state is kept in memory between calls. saveLicense writes the key and
 * type together. getCachedLicense reads them back and derives a status offline, either from
 * on-device JWT verification or from a seven-day validation window. detectLicenseType classifies
 * raw input by format, and migrateFromLegacyStore uses it to copy a key from an older unencrypted
 * store only when no key is saved yet.
 */
package com.quabelix.app.licensing

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.quabelix.app.models.LicenseInfo
import com.quabelix.app.models.LicenseStatus

object LicenseRepository {

    private const val PREFS_NAME = "quabelix_license_secure"
    private const val KEY_LICENSE = "license_key"
    private const val KEY_LICENSE_TYPE = "license_type"
    private const val KEY_LAST_VALIDATION = "last_validation_timestamp"
    private const val KEY_MIGRATION_OFFERED = "migration_offered"

    enum class LicenseType {
        NONE,
        PLAIN_KEY,
        JWT
    }

    /**
     * Builds an AES-256-GCM master key and opens the store on every call. AES256_SIV encrypts
     * preference names deterministically, so lookups by name still work.
     */
    private fun getEncryptedPrefs(context: Context): SharedPreferences {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        return EncryptedSharedPreferences.create(
            context,
            PREFS_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    /**
     * The type is stored by enum name so getLicenseType can restore it with valueOf; apply()
     * writes asynchronously.
     */
    fun saveLicense(context: Context, licenseKey: String, type: LicenseType) {
        val prefs = getEncryptedPrefs(context)
        prefs.edit()
            .putString(KEY_LICENSE, licenseKey.trim())
            .putString(KEY_LICENSE_TYPE, type.name)
            .apply()
    }

    fun loadLicense(context: Context): String? {
        return getEncryptedPrefs(context).getString(KEY_LICENSE, null)
    }

    fun getLicenseType(context: Context): LicenseType {
        val typeName = getEncryptedPrefs(context).getString(KEY_LICENSE_TYPE, null)
        // A missing name, or one no longer in the enum (valueOf throws), falls back to NONE
        // instead of failing.
        return try {
            typeName?.let { LicenseType.valueOf(it) } ?: LicenseType.NONE
        } catch (e: Exception) {
            LicenseType.NONE
        }
    }

    /**
     * Removing the validation time too means a newly saved plain key counts as stale until
     * validated again; the migration flag is kept.
     */
    fun clearLicense(context: Context) {
        val prefs = getEncryptedPrefs(context)
        prefs.edit()
            .remove(KEY_LICENSE)
            .remove(KEY_LICENSE_TYPE)
            .remove(KEY_LAST_VALIDATION)
            .apply()
    }

    /**
     * The stored license's status without a network call, or null when none is stored. A JWT is
     * verified on the device; a plain key is VALID only while its last server validation is recent.
     */
    fun getCachedLicense(context: Context): CachedLicense? {
        val licenseKey = loadLicense(context) ?: return null
        return when (getLicenseType(context)) {
            LicenseType.JWT -> try {
                val payload = JWTVerifier.verify(licenseKey)
                val info = LicenseInfo(
                    licenseId = payload.sub,
                    customerId = payload.customerId.ifBlank { payload.email ?: payload.sub },
                    issuedAt = payload.iat * 1000,
                    expiresAt = payload.expirationTimeMillis,
                    features = payload.features
                )
                CachedLicense(if (payload.isExpired) LicenseStatus.EXPIRED else LicenseStatus.VALID, info)
            } catch (e: Exception) {
                CachedLicense(LicenseStatus.INVALID, null)
            }
            LicenseType.PLAIN_KEY ->
                CachedLicense(if (needsRevalidation(context)) LicenseStatus.UNVERIFIED else LicenseStatus.VALID, null)
            // A key stored with type NONE (including an unreadable type name) is reported INVALID.
            LicenseType.NONE -> CachedLicense(LicenseStatus.INVALID, null)
        }
    }

    fun clearCachedLicense(context: Context) {
        clearLicense(context)
    }

    data class CachedLicense(val status: LicenseStatus, val licenseInfo: LicenseInfo?)

    fun setLastValidationTime(context: Context, timestamp: Long) {
        getEncryptedPrefs(context).edit()
            .putLong(KEY_LAST_VALIDATION, timestamp)
            .apply()
    }

    fun getLastValidationTime(context: Context): Long {
        return getEncryptedPrefs(context).getLong(KEY_LAST_VALIDATION, 0L)
    }

    fun needsRevalidation(context: Context): Boolean {
        val lastValidation = getLastValidationTime(context)
        // A zero timestamp means never validated, so the key is treated as stale.
        if (lastValidation == 0L) return true 
        
        val now = System.currentTimeMillis()
        // 604,800,000 ms. A validation 8 days ago is stale; exactly 7 days is not, since the
        // comparison is strict.
        val sevenDaysMs = 7 * 24 * 60 * 60 * 1000L
        return (now - lastValidation) > sevenDaysMs
    }

    fun setMigrationOffered(context: Context, offered: Boolean) {
        getEncryptedPrefs(context).edit()
            .putBoolean(KEY_MIGRATION_OFFERED, offered)
            .apply()
    }

    fun wasMigrationOffered(context: Context): Boolean {
        return getEncryptedPrefs(context).getBoolean(KEY_MIGRATION_OFFERED, false)
    }

    /**
     * Checks run in order: strict grouped pattern, then JWT, then a loose fallback. For example,
     * "ab12-cd" reaches the fallback and is PLAIN_KEY, while "abc" is NONE.
     */
    fun detectLicenseType(licenseKey: String): LicenseType {
        val trimmed = licenseKey.trim()
        if (trimmed.isEmpty()) return LicenseType.NONE

        // Format: XXXX-XXXX-XXXX-XXXX (alphanumeric uppercase)
        if (Regex("^[A-Z0-9]{4}-[A-Z0-9]{4}-[A-Z0-9]{4}-[A-Z0-9]{4}$").matches(trimmed)) {
            return LicenseType.PLAIN_KEY
        }

        // JWT Format: Header.Payload.Signature
        val parts = trimmed.split(".")
        // Only three-part input whose decoded header contains an "alg" field counts as JWT;
        // decoding errors fall through to the fallback.
        if (parts.size == 3) {
            try {
                val headerRaw = decodeBase64UrlToString(parts[0])
                if (headerRaw.contains("\"alg\"")) {
                    return LicenseType.JWT
                }
            } catch (e: Exception) {
                // Not a valid base64url JWT
            }
        }

        // Fallback: at least 6 alphanumeric or dash characters are treated as a plain key
        if (trimmed.length >= 6 && trimmed.matches(Regex("^[a-zA-Z0-9\\-]+$"))) {
            return LicenseType.PLAIN_KEY
        }

        return LicenseType.NONE
    }

    /**
     * Maps the base64url alphabet to standard Base64 and restores stripped padding; a length
     * remainder of 1 gets no padding.
     */
    private fun decodeBase64UrlToString(input: String): String {
        var base64 = input.replace('-', '+').replace('_', '/')
        val padding = base64.length % 4
        if (padding == 2) base64 += "=="
        else if (padding == 3) base64 += "="
        val decodedBytes = Base64.decode(base64, Base64.DEFAULT)
        return String(decodedBytes, Charsets.UTF_8)
    }

    fun migrateFromLegacyStore(context: Context) {
        val legacyPrefs = context.getSharedPreferences("quabelix_license_store", Context.MODE_PRIVATE)
        val rawKey = legacyPrefs.getString("license_raw", null)
        
        // Never overwrites an existing encrypted key. The legacy store is cleared only after
        // copying, and input detected as NONE is still saved.
        if (!rawKey.isNullOrBlank() && loadLicense(context) == null) {
            val type = detectLicenseType(rawKey)
            saveLicense(context, rawKey, type)
            legacyPrefs.edit().clear().apply()
        }
    }
}
