package com.quabelix.app.licensing

import android.util.Base64
import android.util.Log
import org.json.JSONObject
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

private const val TAG = "JWTVerifier"

/**
 * Verifies Quabelix JWT license tokens using RSA public key verification.
 *
 * JWT Format: Header.Payload.Signature
 * - Header: Base64URL encoded JSON with alg ("RS256")
 * - Payload: Base64URL encoded JSON with license data
 * - Signature: Base64URL encoded RSA signature (SHA-256 with RSA/PKCS#1 v1.5)
 *
 * This verifier performs:
 * 1. Format validation (3 parts separated by dots)
 * 2. Algorithm validation (RS256 only)
 * 3. Signature verification using embedded RSA public key
 */
object JWTVerifier {

    /**
     * Verify a JWT token and return the parsed payload.
     *
     * @param token Raw JWT string (Header.Payload.Signature)
     * @return Parsed JWTPayload with claims
     * @throws JWTVerificationException if verification fails
     */
    fun verify(token: String): JWTPayload {
        // Trimming stops whitespace or a newline around a pasted token from ending up in the
        // signature part.
        val trimmedToken = token.trim()

        Log.d(TAG, "Verifying JWT token (length: ${trimmedToken.length})")

        // Step 1: Split into parts
        val parts = trimmedToken.split(".")
        if (parts.size != 3) {
            Log.e(TAG, "Invalid JWT format: expected 3 parts, got ${parts.size}")
            throw JWTVerificationException("Invalid JWT format: expected 3 parts, got ${parts.size}")
        }

        val (encodedHeader, encodedPayload, encodedSignature) = parts

        // Step 2: Decode and validate header
        val headerJson = decodeBase64Url(encodedHeader).toString(Charsets.UTF_8)
        Log.d(TAG, "JWT header: $headerJson")

        val header = try {
            JSONObject(headerJson)
        } catch (e: Exception) {
            Log.e(TAG, "Invalid JWT header: not valid JSON", e)
            throw JWTVerificationException("Invalid JWT header: not valid JSON", e)
        }

        // Validate algorithm
        val algorithm = header.optString("alg", "")
        // Only RS256 is accepted, and this check runs before any signature work, so the header
        // cannot pick another scheme. Verification below always uses SHA256withRSA.
        if (algorithm != "RS256") {
            Log.e(TAG, "Unsupported algorithm: $algorithm (expected RS256)")
            throw JWTVerificationException("Unsupported algorithm: '$algorithm' (expected RS256)")
        }

        // Validate type (optional but good practice)
        val type = header.optString("typ", "JWT")
        // A missing typ defaults to "JWT". Any other value is only logged and does not reject the
        // token.
        if (type.isNotEmpty() && type.uppercase() != "JWT") {
            Log.w(TAG, "Unusual token type: $type")
            // Don't fail on this, just warn
        }

        // Step 3: Verify signature with embedded public key
        val publicKey = getEmbeddedPublicKey()
        // The signature covers the header and payload text exactly as received. Re-encoding the
        // parsed JSON would change those bytes and fail verification.
        val signedData = "$encodedHeader.$encodedPayload".toByteArray(Charsets.US_ASCII)
        val signatureBytes = decodeBase64Url(encodedSignature)

        Log.d(TAG, "Verifying signature (signature size: ${signatureBytes.size} bytes)")

        // Any exception from the signature engine becomes a JWTVerificationException, so callers
        // only need to handle that one type.
        val valid = try {
            Signature.getInstance("SHA256withRSA").apply {
                initVerify(publicKey)
                update(signedData)
            }.verify(signatureBytes)
        } catch (e: Exception) {
            val errorMsg = "Signature verification exception: ${e.message}"
            Log.e(TAG, errorMsg, e)
            throw JWTVerificationException("Signature verification failed: ${e.message}", e)
        }

        if (!valid) {
            Log.e(TAG, "Signature verification returned false - key mismatch or tampered token")
            throw JWTVerificationException("Invalid JWT signature - the license may be corrupted or the signing key has changed")
        }

        Log.d(TAG, "Signature verified successfully")

        // Step 4: Decode and parse payload
        val payloadJson = decodeBase64Url(encodedPayload).toString(Charsets.UTF_8)
        Log.d(TAG, "JWT payload: $payloadJson")

        val payloadObj = try {
            JSONObject(payloadJson)
        } catch (e: Exception) {
            Log.e(TAG, "Invalid JWT payload: not valid JSON", e)
            throw JWTVerificationException("Invalid JWT payload: not valid JSON", e)
        }

        // Extract required and optional fields
        // Support multiple naming conventions
        val sub = payloadObj.optString("sub", "").ifBlank {
            payloadObj.optString("license_id", "")
        }.ifBlank {
            payloadObj.optString("licenseId", "")
        }.ifBlank {
            payloadObj.optString("id", "")
        }

        val customerId = payloadObj.optString("customerId", "").ifBlank {
            payloadObj.optString("customer_id", "")
        }.ifBlank {
            payloadObj.optString("userId", "")
        }.ifBlank {
            payloadObj.optString("user_id", "")
        }

        // Blank and missing emails both become null. The same applies to tier.
        val email = payloadObj.optString("email", "").ifBlank { null }

        val product = payloadObj.optString("product", "").ifBlank {
            payloadObj.optString("productId", "")
        }.ifBlank {
            payloadObj.optString("product_id", "")
        }

        val tier = payloadObj.optString("tier", "").ifBlank { null }

        val iat = payloadObj.optLong("iat", 0)
        // A missing exp reads as 0, which JWTPayload treats as a lifetime license that never
        // expires. The value is in seconds, so exp = 90 becomes 90000 ms.
        val exp = payloadObj.optLong("exp", 0)
        val iss = payloadObj.optString("iss", "")

        // Parse features array
        val featuresArray = payloadObj.optJSONArray("features")
        val features = mutableListOf<String>()
        if (featuresArray != null) {
            for (i in 0 until featuresArray.length()) {
                val feature = featuresArray.optString(i)
                if (feature != null) {
                    features.add(feature)
                }
            }
        }

        // Validate required fields
        if (sub.isBlank() && customerId.isBlank() && email.isNullOrBlank()) {
            Log.e(TAG, "JWT missing required identifier (sub, customerId, or email)")
            throw JWTVerificationException("JWT missing required identifier (sub, customerId, or email)")
        }

        val payload = JWTPayload(
            sub = sub.ifBlank { customerId }.ifBlank { email ?: "" },
            customerId = customerId,
            email = email,
            product = product,
            tier = tier,
            features = features,
            iat = iat,
            exp = exp,
            iss = iss
        )

        Log.d(TAG, "JWT verified: sub=${payload.sub}, customerId=${payload.customerId}, product=${payload.product}, exp=${payload.exp}")

        return payload
    }

    /**
     * Run the full verification and report only whether it succeeded.
     */
    fun verifySignatureOnly(token: String): Boolean {
        // This runs the whole of verify(), including the payload and identifier checks, and
        // returns false only for JWTVerificationException. Other exceptions, such as
        // IllegalArgumentException from malformed Base64, propagate.
        return try {
            verify(token)
            true
        } catch (e: JWTVerificationException) {
            false
        }
    }

    // MARK: - Public Key Handling

    /**
     * Parse a PEM-formatted RSA public key as an X.509 SubjectPublicKeyInfo structure.
     */
    private fun parsePemPublicKey(pem: String): PublicKey {
        // Remove PEM headers, footers, and all whitespace
        val keyPem = pem
            .replace("-----BEGIN PUBLIC KEY-----", "")
            .replace("-----END PUBLIC KEY-----", "")
            .replace("-----BEGIN RSA PUBLIC KEY-----", "")
            .replace("-----END RSA PUBLIC KEY-----", "")
            .replace("\n", "")
            .replace("\r", "")
            .replace(" ", "")
            .trim()

        val keyBytes = Base64.decode(keyPem, Base64.DEFAULT)
        val keySpec = X509EncodedKeySpec(keyBytes)
        val keyFactory = KeyFactory.getInstance("RSA")
        return keyFactory.generatePublic(keySpec)
    }

    /**
     * Get the embedded RSA public key for Quabelix JWT verification.
     */
    private fun getEmbeddedPublicKey(): PublicKey = parsePemPublicKey(
        "-----BEGIN PUBLIC KEY-----\nMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEArNMHDU6SWHUjf+qncqV8\nRP81sCMEfY6HS/l6BqGq8y4DYg9HM5IgfyBe3uBTieQnOmtgIbi9cahXzdXKgOO2\naDAbgd3aqbyTfOs5jk9g0vxkDqhrtSNmm1rJ/JVaVrZhdx+nRIDrnf0wda0EyBns\naRWOo+7WAUKys8uGZaIwFnyQo6lNZMXhKZkzraR7cwpEmCyIX8CeE2/pQDN89Jen\nrgS1MMKabVuWO1EMSqprStNygo8mCLJUdPIyVb4Obx/Ww/D/3pBcDBZNd4jhJasX\nGzLaLDKvfaeDtC0FDaxGnoQlfvL52NsaHQ3qpnzZUviE/e096qbsJcGJHIatVOw6\nVQIDAQAB\n-----END PUBLIC KEY-----"
    )

    // MARK: - Utility

    /**
     * Decode Base64URL-encoded data (no padding requirement).
     */
    private fun decodeBase64Url(input: String): ByteArray {
        // Convert Base64URL to standard Base64
        var standard = input
            .replace('-', '+')
            .replace('_', '/')

        // Add padding if needed
        when (standard.length % 4) {
            // Padding restores a multiple of four characters, so a length of 6 gains "==" to reach
            // 8. A remainder of 1 gets no padding and is left for the decoder to reject.
            2 -> standard += "=="
            3 -> standard += "="
        }

        return Base64.decode(standard, Base64.NO_WRAP)
    }
}
