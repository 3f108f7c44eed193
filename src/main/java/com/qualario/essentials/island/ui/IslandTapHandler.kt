/*
 * Adapts handleTap into a (String) -> Unit callback. It binds actions, context, scope, density and
 * the wiggle animatable, so each tapped target string is forwarded with them unchanged.
 */
package com.qualario.essentials.island.ui

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope

internal class IslandTapHandler(
    private val actions: IslandActions,
    private val context: Context,
    private val scope: CoroutineScope,
    private val density: Density,
    private val wiggle: Animatable<Float, AnimationVector1D>
) : (String) -> Unit {
    override fun invoke(target: String) {
        handleTap(actions, context, scope, density, wiggle, target)
    }
}
