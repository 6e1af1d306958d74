package com.quabelix.app.licensing

/**
 * Exception thrown when JWT verification fails.
 */
class JWTVerificationException(
    message: String,
    cause: Throwable? = null
) : Exception(message, cause)
