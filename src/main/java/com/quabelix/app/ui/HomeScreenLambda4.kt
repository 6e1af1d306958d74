package com.quabelix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object HomeScreenLambda4 {
  /**
   * The RowScope receiver lets this text be used as Button content.
   */
  val lambda4: @Composable RowScope.() -> Unit = { Text("Select APK") }
  
}
