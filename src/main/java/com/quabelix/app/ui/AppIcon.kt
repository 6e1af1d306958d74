/*
 * Shows the adaptive-icon foreground drawable as a padded composable image.
 */
package com.quabelix.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.quabelix.app.R

internal object AppIcon {
  /**
   * contentDescription names the image for accessibility services, and padding(4.dp) insets it by
   * 4 dp on every side.
   */
  val content: @Composable () -> Unit = { Image(painter = painterResource(id = R.drawable.android_adaptive_foreground), contentDescription = "QuabeLix icon", modifier = Modifier.padding(4.dp)) }
  
}
