/*
 * Picks the mini lab button's text from the two constructor values and draws it.
 */
package com.quabelix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.quabelix.app.models.lab.LabReport

internal class MiniLabButtonLabel(
    private val licensed: Boolean,
    private val labReport: LabReport?
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // A missing license overrides everything else; with a license, a null report means no run
        // yet, so the text offers a first run.
        val label = if (!licensed) {
            "License Required"
        } else if (labReport == null) {
            "Run Mini Lab"
        } else {
            "Re-run Mini Lab"
        }
        Text(label)
    }
}
