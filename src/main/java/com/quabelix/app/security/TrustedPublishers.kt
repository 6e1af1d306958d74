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

    // A package is trusted by a listed prefix and, where it is pinned, only with its pinned signer.
    fun isTrusted(packageName: String, certificateSha256: String?): Boolean {
        val lower = packageName.lowercase()
        return TRUSTED_PREFIXES.any { lower.isUnder(it) } &&
            (!hasCertificatePinning(lower) || certificateSha256?.let { verifyCertificatePin(lower, it) } == true)
    }

    // The prefix itself or a package below it, so "com.quabelixfake" is not under "com.quabelix".
    private fun String.isUnder(prefix: String): Boolean = this == prefix || startsWith("$prefix.")

    fun getPublisherName(packageName: String): String? {
        val lower = packageName.lowercase()
        return when {
            lower.isUnder("com.quabelix") -> "examplepublisher"
            lower.isUnder("com.exvia") -> "examplepublisher"
            lower.isUnder("com.examplepublisher") -> "examplepublisher"
            lower.isUnder("com.otherpublisher") -> "otherpublisher"
            else -> null
        }
    }
}
