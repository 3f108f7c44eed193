/*
 * Snaps the collapse value without animation to the progress held in the shared FloatRef, which is
 * read afresh on every call.
 */
package com.qualario.essentials.island.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlin.jvm.internal.Ref

internal class SnapCollapseToProgress(
    private val collapse: Animatable<Float, AnimationVector1D>,
    private val progress: Ref.FloatRef
) {
    suspend operator fun invoke() {
        collapse.snapTo(progress.element)
    }
}
