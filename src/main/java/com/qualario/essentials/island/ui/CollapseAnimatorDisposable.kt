/*
 * Serves as a disposable-effect result. On disposal it clears the registered collapse animator by
 * passing null to the registration callback.
 */
package com.qualario.essentials.island.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.DisposableEffectResult

class CollapseAnimatorDisposable(private val registerCollapseAnimator: (Animatable<Float, AnimationVector1D>?) -> Unit) : DisposableEffectResult {
    override fun dispose() { registerCollapseAnimator(null) }
}
