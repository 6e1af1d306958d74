package com.quabelix.app.utils

/**
 * Custom exception to differentiate errors during the detailed APK parsing and verification.
 */
class ApkParseException(message: String) : Exception(message)
