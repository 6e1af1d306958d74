package com.quabelix.app.security

object TrustedPublishers {

    private val TRUSTED_PREFIXES = listOf(
        "com.quabelix",
        "com.exvia",
        "com.examplepublisher",
        "com.otherpublisher"
    )

    // SHA-256 of the signing certificates each pinned package may carry, as lowercase hex.
    private val PINNED_CERTIFICATES = mapOf(
        "com.examplepublisher.app" to setOf(
            "5b54d2e6ff212e76b5efb17c1e3e8ee070cf88e81b557289791cf5eb88f19343"
        )
    )

    fun hasCertificatePinning(packageName: String): Boolean =
        PINNED_CERTIFICATES.containsKey(packageName.lowercase())

    fun verifyCertificatePin(packageName: String, certificateSha256: String): Boolean =
        PINNED_CERTIFICATES[packageName.lowercase()].orEmpty().any { it.equals(certificateSha256, ignoreCase = true) }

    fun isTrusted(packageName: String): Boolean {
        val lower = packageName.lowercase()
        return TRUSTED_PREFIXES.any { lower.startsWith(it) }
    }

    fun getPublisherName(packageName: String): String? {
        val lower = packageName.lowercase()
        return when {
            lower.startsWith("com.quabelix") -> "examplepublisher"
            lower.startsWith("com.exvia") -> "examplepublisher"
            lower.startsWith("com.examplepublisher") -> "examplepublisher"
            lower.startsWith("com.otherpublisher") -> "otherpublisher"
            else -> null
        }
    }
}
