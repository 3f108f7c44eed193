/*
 * Builds a tap handler that calls the side bubble's onOpen, with no haptic and no interaction
 * report.
 */
package com.qualario.essentials.island.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import com.qualario.essentials.island.model.SideBubble

fun bubbleTapHandler(bubble: SideBubble): PointerInputEventHandler =
    PointerInputEventHandler { detectTapGestures(onTap = { bubble.onOpen() }) }
