/*
 * The island's motion: durations and animation specs shared by every stage change, gesture and
 * template, all scaled by one speed, plus motionTween and motionSpring for specs written in place.
 */
package com.qualario.essentials.island.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlin.math.roundToInt

/** Durations and specs of the island's animations. */
object IslandMotion {
    /** Scales every island animation: 2 is twice as fast, 0.5 half as fast. */
    var speed: Float = 1f

    const val COLLAPSE_MS = 380
    const val COMPACT_MS = 300
    const val HIDE_BUBBLE_MS = 260

    /** [ms] at the current [speed]. */
    fun scaled(ms: Int): Int = (ms / speed).roundToInt()

    /** Overlap of the tiles of a queue tray, as a part of a tile's width. */
    class TrayStackPreset(val overlapStep: Float)

    val TRAY_STACK_PRESET = TrayStackPreset(overlapStep = 0.55f)

    fun release(): AnimationSpec<Float> = motionSpring(0.7f, Spring.StiffnessMediumLow)
    fun fling(): AnimationSpec<Float> = motionSpring(Spring.DampingRatioNoBouncy, Spring.StiffnessMedium)
    fun settle(): AnimationSpec<Float> = motionSpring(0.8f, Spring.StiffnessLow)
    fun collapseFloat(): AnimationSpec<Float> = motionTween(COLLAPSE_MS)
    fun collapseProgress(): AnimationSpec<Float> = motionSpring(0.85f, Spring.StiffnessMediumLow)
    fun contentSpring(): AnimationSpec<Float> = motionSpring(0.8f, Spring.StiffnessMediumLow)
    fun hideBubble(): AnimationSpec<Float> = motionTween(HIDE_BUBBLE_MS)
    fun squash(): AnimationSpec<Float> = motionSpring(0.5f, Spring.StiffnessMedium)
    fun compactFloat(): FiniteAnimationSpec<Float> = motionTween(COMPACT_MS)
    fun contentIn(): FiniteAnimationSpec<Float> = motionTween(220, 80, LinearOutSlowInEasing)
    fun contentOut(): FiniteAnimationSpec<Float> = motionTween(140)

    fun <T> float(): FiniteAnimationSpec<T> = motionSpring(Spring.DampingRatioNoBouncy, Spring.StiffnessMediumLow)
    fun <T> smoothSpatial(): FiniteAnimationSpec<T> = motionSpring(1f, 600f)
    fun <T> expressiveDefaultSpatial(): FiniteAnimationSpec<T> = motionSpring(0.8f, 380f)
    fun <T> expressiveFastSpatial(): FiniteAnimationSpec<T> = motionSpring(0.6f, 800f)
    fun <T> expressiveDefaultEffects(): FiniteAnimationSpec<T> = motionSpring(1f, 1600f)
    fun <T> expressiveFastEffects(): FiniteAnimationSpec<T> = motionSpring(1f, 3800f)

    val compactOffset: FiniteAnimationSpec<IntOffset>
        get() = motionSpring(0.85f, Spring.StiffnessMediumLow, IntOffset(1, 1))
    val compactSize: FiniteAnimationSpec<IntSize>
        get() = motionSpring(0.85f, Spring.StiffnessMediumLow, IntSize(1, 1))
}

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
