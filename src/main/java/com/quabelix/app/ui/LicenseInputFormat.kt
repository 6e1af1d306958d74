package com.quabelix.app.ui

private val PLAIN_KEY_INPUT = Regex("[A-Za-z0-9-]*")

/**
 * Input that looks like a plain key (letters, digits, dashes) is grouped upper case as
 * XXXX-XXXX-XXXX-XXXX, capped at 19 characters like the activation screen. Anything else, such as a
 * signed JSON payload or a JWT, is kept as typed.
 */
internal fun maybeFormatLicenseInput(input: String): String {
    if (!PLAIN_KEY_INPUT.matches(input)) return input
    return input.replace("-", "").uppercase().chunked(4).joinToString("-").take(19)
}
