/*
 * Holds one composable lambda, run inside an animated visibility scope, that draws a pause badge:
 * a translucent black rounded square with a white pause icon centered in it. As a field of an
 * object, the lambda is built once and the same instance is reused.
 */
@file:Suppress("all")

package com.qualario.essentials.ui.core.media

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.qualario.essentials.R

object ComposableSingletonsFeatureHelpMediaViewerKt {
  // START: Composable singletons
  internal val pauseBadge: @Composable AnimatedVisibilityScope.() -> Unit = {
      Box(modifier = Modifier.size(44.dp).clip(shape = RoundedCornerShape(14.dp)).background(color = Color.Black.copy(alpha = 0.6f)), contentAlignment = Alignment.Center) {
          // The 24dp icon in the 44dp box leaves 10dp on each side, and the null description means
          // accessibility services do not announce the icon.
          Icon(painter = painterResource(R.drawable.rounded_pause_24), contentDescription = null, modifier = Modifier.size(24.dp), tint = Color.White)
      }
  }
  // END: Composable singletons
}
