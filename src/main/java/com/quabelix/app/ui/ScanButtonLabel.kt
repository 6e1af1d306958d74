/*
 * Maps the scan status in the given state to the scan button's text.
 */
package com.quabelix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ScanButtonLabel(
    private val uiState: QuabeLixState
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        val label = when (uiState.scanStatus) {
            ScanStatus.SCANNING -> "Scanning"
            ScanStatus.TRUSTED -> "Trusted ✓"
            // Every listed finished verdict except TRUSTED offers a rescan; any status not named
            // here falls through to the plain scan text.
            ScanStatus.CLEAN, ScanStatus.DANGEROUS, ScanStatus.UNKNOWN -> "Rescan"
            else -> "Scan"
        }
        Text(label)
    }
}
