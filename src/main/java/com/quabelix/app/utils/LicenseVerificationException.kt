/*
 * Exception type that carries only a message, with no wrapped cause.
 */
package com.quabelix.app.utils

class LicenseVerificationException(message: String) : Exception(message)
