/*
 * Draws a status text in the given color with the label style, padded 12 dp at the sides and 6 dp
 * above and below. The caller chooses both the wording and the color, so this class holds no
 * status logic of its own.
 */
package com.quabelix.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class SettingsStatusLabel(
    private val statusLabel: String,
    private val statusColor: Color
) {
    @Composable
    operator fun invoke() {
        Text(
            text = statusLabel,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            color = statusColor,
            style = MaterialTheme.typography.labelLarge
        )
    }
}
