/*
 * Holds a fixed text label as reusable composable content.
 */
package com.quabelix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ActivateLicenseLabel {
  /**
   * The RowScope receiver matches the content slot that Material3 buttons take.
   */
  val content: @Composable RowScope.() -> Unit = { Text("Activate License") }
  
}
