/*
 * Fills an install button's row with a 20 dp download icon, an 8 dp gap and a text label, both
 * tinted for drawing on the primary color. The label comes only from the two constructor values,
 * and the RowScope parameter is not read.
 */
package com.quabelix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class HeroInstallButtonContent(
    private val isInstalling: Boolean,
    private val scanStatus: ScanStatus
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Icon(
            Icons.Rounded.Download,
            null,
            Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.onPrimary
        )
        Spacer(Modifier.width(8.dp))
        // Installing takes priority over any scan result; otherwise only TRUSTED and CLEAN get a
        // checkmark label, so SCANNING or DANGEROUS while idle shows the plain install text.
        val installLabel = if (isInstalling) {
            "Installing..."
        } else {
            if (scanStatus == ScanStatus.TRUSTED) {
                "Install ✓ Trusted"
            } else if (scanStatus == ScanStatus.CLEAN) {
                "Install ✓ Clean"
            } else {
                "Install Now"
            }
        }
        Text(
            text = installLabel,
            color = MaterialTheme.colorScheme.onPrimary,
            style = MaterialTheme.typography.labelLarge
        )
    }
}
