package com.quabelix.app.security

object TrustedPublishers {

    private val TRUSTED_PREFIXES = listOf(
        "com.quabelix",
        "com.exvia",
        "com.examplepublisher",
        "com.otherpublisher"
    )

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
