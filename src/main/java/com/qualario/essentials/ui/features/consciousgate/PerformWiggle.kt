/*
 * Runs the view's wiggle animation by handing the shared horizontal offset Animatable to
 * triggerWiggle.
 */
package com.qualario.essentials.ui.features.consciousgate

import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun performWiggle(
    view: View,
    wiggleOffsetX: Animatable<Float, AnimationVector1D>
) {
    view.triggerWiggle(wiggleOffsetX)
}
