/*
 * Holds a fixed text label as reusable composable content.
 */
package com.quabelix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object SelectApkLabel {
  /**
   * The RowScope receiver lets this fill a Material3 button's content slot.
   */
  val content: @Composable RowScope.() -> Unit = { Text("Select APK") }
  
}
