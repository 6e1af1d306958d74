package com.quabelix.app.utils

import android.util.Base64
import com.quabelix.app.models.LicenseInfo
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import org.json.JSONObject

/**
 * Verifies development licenses entirely on-device.
 *
 * License format
 * --------------
 * A license is a JSON document with two fields:
 *
 *   {
 *     "payload":   "<base64(JSON object)>",
 *     "signature": "<base64(SHA256withRSA signature over the raw payload bytes)>"
 *   }
 *
 * The payload JSON object contains:
 *
 *   {
 *     "licenseId":  "string",
 *     "customerId": "string",
 *     "issuedAt":   <long>,
 *     "expiresAt":  <long>,
 *     "features":   ["string", ...]
 *   }
 *
 * The signature is verified against the RSA public key bundled inside
 * the app. A device NEVER trusts unsigned or differently-signed input.
 */
object LicenseVerifier {

    /**
     * The license-signing public key (X.509 SubjectPublicKeyInfo, PEM).
     */
    private const val PUBLIC_KEY_PEM = """
-----BEGIN PUBLIC KEY-----
MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAwRXJybSK5GJrEk7Pd0e6
xuml+p41APnHF2myXRxsL/RcdVe1FF8afmDKZggFKWxzXGV1aFwV7MRQWHq41k2b
AwUAuUIvF61Z2sUovFh0x4ruAoDo8P+yYmtPoc0DYqv/5hjDPiY4xy5IdiYqxiGy
AWnk+v5LbbjH8RWE9dfihyop5klEDC46PggsIo3PynQRIFecnjIuJdctVgYBuWoN
Z2aVn7eB0mIk0mfRp5COMSkkX+tfp65IQbQHXDV4h8WccZDfNGoufrSNc6LW3nk8
eAGB3OfQ0aBRaQy5872olQ2mDyQVgaxVsUPw924/mLWpLfL0PbzLvIRxnIV2284k
xQIDAQAB
-----END PUBLIC KEY-----
    """

    /**
     * Verifies [rawLicense] (a UTF-8 string holding the JSON envelope) and
     * returns the parsed [LicenseInfo] if and only if the license is:
     *   - A valid JSON envelope with non-blank `payload` and `signature` fields.
     *   - Carrying a valid SHA256withRSA signature from the bundled key.
     *   - Decoding to a JSON payload with non-blank `licenseId` and `customerId`.
     *
     * Expiry is parsed and returned but not checked here.
     *
     * Throws [LicenseVerificationException] on any failure with a diagnostic
     * message that explains why the license was rejected.
     */
    fun verify(rawLicense: String): LicenseInfo {
        // Trimming makes whitespace-only input report as empty instead of as invalid JSON.
        val trimmed = rawLicense.trim()
        if (trimmed.isEmpty()) {
            throw LicenseVerificationException("License content is empty")
        }

        // --- 1. Parse the JSON envelope ---
        val envelope = runCatching { JSONObject(trimmed) }.getOrElse {
            throw LicenseVerificationException("License is not valid JSON")
        }

        val payloadB64 = envelope.optString("payload")
        val signatureB64 = envelope.optString("signature")
        if (payloadB64.isNullOrBlank() || signatureB64.isNullOrBlank()) {
            throw LicenseVerificationException("License missing payload or signature")
        }

        // --- 2. Decode payload + signature bytes ---
        val payloadBytes = decodeBase64(payloadB64)
        val signatureBytes = decodeBase64(signatureB64)

        // --- 3. RSA signature verification over raw payload bytes ---
        val publicKey = loadPublicKey()
        val signature = Signature.getInstance("SHA256withRSA").apply {
            initVerify(publicKey)
            // The signature covers the exact decoded payload bytes. Re-serialising the JSON would
            // change whitespace or key order and break verification.
            update(payloadBytes)
        }
        // The payload is parsed only after this check passes, so unsigned or altered content never
        // reaches the field reads below.
        if (!signature.verify(signatureBytes)) {
            throw LicenseVerificationException("License signature rejected")
        }

        // --- 4. Only now trust the payload contents ---
        val payloadJson = runCatching { JSONObject(String(payloadBytes, Charsets.UTF_8)) }
            .getOrElse { throw LicenseVerificationException("Decoded payload is not JSON") }

        // optString yields "" for a missing key, so absent identifiers are caught by the blank
        // check below.
        val licenseId = payloadJson.optString("licenseId")
        val customerId = payloadJson.optString("customerId")
        // optLong yields 0 when a key is missing or not numeric, so absent timestamps come back as
        // 0 rather than failing.
        val issuedAt = payloadJson.optLong("issuedAt")
        val expiresAt = payloadJson.optLong("expiresAt")
        val featureList = mutableListOf<String>()
        val featuresArray = payloadJson.optJSONArray("features")
        if (featuresArray != null) {
            for (i in 0 until featuresArray.length()) {
                // optString coerces non-string entries to text and yields "" for null ones. Blank
                // entries are dropped before returning.
                featureList.add(featuresArray.optString(i))
            }
        }

        if (licenseId.isBlank() || customerId.isBlank()) {
            throw LicenseVerificationException("License payload missing identifiers")
        }

        // Expiry is parsed and surfaced but not enforced here.
        val nonBlankFeatures = featureList.filter { it.isNotBlank() }

        return LicenseInfo(
            licenseId = licenseId,
            customerId = customerId,
            issuedAt = issuedAt,
            expiresAt = expiresAt,
            features = nonBlankFeatures
        )
    }

    private fun loadPublicKey(): PublicKey {
        // Removes the PEM armour and line breaks so only the Base64 DER body is left to decode.
        val stripped = PUBLIC_KEY_PEM
            .replace("-----BEGIN PUBLIC KEY-----", "")
            .replace("-----END PUBLIC KEY-----", "")
            .replace("\n", "")
            .replace("\r", "")
        val der = Base64.decode(stripped.trim(), Base64.DEFAULT)
        val spec = X509EncodedKeySpec(der)
        // The key is rebuilt from the PEM text on every verify call.
        return KeyFactory.getInstance("RSA").generatePublic(spec)
    }

    private fun decodeBase64(value: String): ByteArray {
        val clean = value.trim()
        // Standard Base64 is tried first. If that throws, the value is retried as URL-safe without
        // padding, and if both fail the error becomes a LicenseVerificationException.
        return runCatching { Base64.decode(clean, Base64.DEFAULT) }
            .recoverCatching {
                // Retry with URL-safe alphabet (common for JSON-safe base64)
                Base64.decode(clean, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
            }
            .getOrElse { throw LicenseVerificationException("Value is not valid Base64") }
    }
}
