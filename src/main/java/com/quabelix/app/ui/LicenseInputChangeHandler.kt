/*
 * Stores each typed license string in the shared state after first passing it through
 * maybeFormatLicenseInput.
 */
package com.quabelix.app.ui

import androidx.compose.runtime.MutableState

internal class LicenseInputChangeHandler(
    private val licenseInput: MutableState<String>
) : (String) -> Unit {
    override fun invoke(input: String) {
        licenseInput.value = maybeFormatLicenseInput(input)
    }
}
