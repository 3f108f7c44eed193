package com.qualario.essentials.island.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween

/**
 * A [TweenSpec] with its duration/delay scaled by [IslandMotion.scaled]. Drop-in replacement for
 * `tween(...)`.
 */
fun <T> motionTween(
    durationMillis: Int = 300,
    delayMillis: Int = 0,
    easing: Easing = FastOutSlowInEasing,
): TweenSpec<T> = tween(
    durationMillis = IslandMotion.scaled(durationMillis),
    delayMillis = IslandMotion.scaled(delayMillis),
    easing = easing,
)

/**
 * A [SpringSpec] whose stiffness is multiplied by the square of [IslandMotion.speed]. Higher
 * stiffness = snappier.
 */
fun <T> motionSpring(
    dampingRatio: Float = Spring.DampingRatioNoBouncy,
    stiffness: Float = Spring.StiffnessMedium,
    visibilityThreshold: T? = null,
): SpringSpec<T> = spring(
    dampingRatio = dampingRatio,
    stiffness = stiffness * IslandMotion.speed * IslandMotion.speed,
    visibilityThreshold = visibilityThreshold,
)
