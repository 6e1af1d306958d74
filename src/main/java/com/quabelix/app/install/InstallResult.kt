package com.quabelix.app.install

/**
 * Outcome of one install request.
 */
sealed class InstallResult {
    object Success : InstallResult()
    object UserActionRequired : InstallResult()
    object Cancelled : InstallResult()
    data class Error(val message: String) : InstallResult()
}
