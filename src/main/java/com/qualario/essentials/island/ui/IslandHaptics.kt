/*
 * The island's haptic feedback, played on the device vibrator: short predefined effects for taps,
 * ticks and commits, rising ticks while a long press builds, and a rumble that a held press plays
 * until it is stopped. A device without a vibrator plays nothing.
 */
package com.qualario.essentials.island.ui

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

object IslandHaptics {
    /** Delays between the steps of the long-press ramp, one step after each. */
    val RAMP_DELAYS_MS: List<Long> = listOf(120L, 90L, 70L, 60L)

    fun button(context: Context) = predefined(context, VibrationEffect.EFFECT_CLICK)
    fun tap(context: Context) = predefined(context, VibrationEffect.EFFECT_TICK)
    fun scrollTick(context: Context) = predefined(context, VibrationEffect.EFFECT_TICK)
    fun commit(context: Context) = predefined(context, VibrationEffect.EFFECT_HEAVY_CLICK)
    fun touchDown(context: Context) = oneShot(context, 8L, 60)
    fun dragStep(context: Context) = oneShot(context, 6L, 40)
    fun wiggle(context: Context) = predefined(context, VibrationEffect.EFFECT_DOUBLE_CLICK)
    fun thresholdReached(context: Context) = predefined(context, VibrationEffect.EFFECT_CLICK)
    fun thresholdLeft(context: Context) = predefined(context, VibrationEffect.EFFECT_TICK)

    /** Step [step] of the long-press ramp: each step a little stronger. */
    fun longPressRamp(context: Context, step: Int) = oneShot(context, 10L, (50 + step * 45).coerceAtMost(255))

    /** Ticks rising over [holdMs], ending when the long press fires. */
    fun holdTickRampStart(context: Context, holdMs: Long) {
        val steps = 5
        val gap = (holdMs / steps).coerceAtLeast(20L)
        val timings = LongArray(steps * 2) { if (it % 2 == 0) gap - 10 else 10L }
        val amplitudes = IntArray(steps * 2) { if (it % 2 == 0) 0 else 60 + (it / 2) * 45 }
        play(context, VibrationEffect.createWaveform(timings, amplitudes, -1))
    }

    /** A low rumble that swells over [holdMs]; [holdRumbleStop] ends it early. */
    fun holdRumbleStart(context: Context, holdMs: Long) {
        val quarter = (holdMs / 4).coerceAtLeast(10L)
        play(context, VibrationEffect.createWaveform(
            longArrayOf(quarter, quarter, quarter, quarter), intArrayOf(30, 60, 90, 130), -1
        ))
    }

    fun holdRumbleStop(context: Context) {
        vibrator(context)?.cancel()
    }

    private fun predefined(context: Context, effect: Int) = play(context, VibrationEffect.createPredefined(effect))

    private fun oneShot(context: Context, ms: Long, amplitude: Int) =
        play(context, VibrationEffect.createOneShot(ms, amplitude))

    private fun play(context: Context, effect: VibrationEffect) {
        val v = vibrator(context) ?: return
        if (v.hasVibrator()) v.vibrate(effect)
    }

    private fun vibrator(context: Context): Vibrator? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }
}
