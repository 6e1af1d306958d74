/*
 * Draws the advanced options panel as a padded column of a divider, the mini lab card, the scan
 * status card and the permissions card, spaced 12 dp apart. All of these read one shared
 * QuabeLixState snapshot and the click callbacks held by the class. The class is built with state
 * and callbacks first, then called as a composable with an AnimatedVisibilityScope that the body
 * never reads.
 */
package com.quabelix.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.quabelix.app.models.LicenseStatus

internal class AdvancedOptionsContent(
    private val uiState: QuabeLixState,
    private val onLaunchMiniLab: () -> Unit,
    private val onShowLab: () -> Unit,
    private val onScanClick: () -> Unit
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            // The card's first flag is true whenever a URI is selected, and its last flag is true
            // only for a VALID license status.
            MiniLabCard(
                uiState.selectedUri != null,
                uiState.labStatus,
                uiState.labReport,
                onLaunchMiniLab,
                onShowLab,
                uiState.licenseStatus == LicenseStatus.VALID
            )
            ScanStatusCard(uiState, onScanClick)
            PermissionsCard(uiState)
            Spacer(modifier = Modifier.height(8.dp))
        }
    }
}
