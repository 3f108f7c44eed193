/*
 * One place for the app's haptic feedback. Each perform…Haptic(View) call asks the given view for
 * a platform feedback constant through View.performHapticFeedback, so the strength follows the
 * device's own tuning and the system touch-feedback setting. On older API levels, where a newer
 * constant is missing, a close older one is used instead. performStrongDoubleHaptic has no view to
 * work on, so it plays a double-click effect on the device vibrator, which initialize looks up
 * once at app start.
 */
package com.qualario.essentials.utils

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.HapticFeedbackConstants
import android.view.View

object HapticUtil {

    // Looked up once by initialize; performStrongDoubleHaptic falls back to its own context's
    // vibrator while this is still null.
    @Volatile
    private var vibrator: Vibrator? = null

    /**
     * Looks up the device vibrator from the application context, so later view-less haptics do not
     * have to ask for the system service each time.
     */
    fun initialize(context: Context) {
        vibrator = findVibrator(context.applicationContext)
    }

    /** Key-press feedback, used for most taps on buttons, rows and chips. */
    fun performVirtualKeyHaptic(view: View) {
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
    }

    /** A soft tick for small UI changes such as toggling a segment or a switch. */
    fun performUIHaptic(view: View) {
        view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
    }

    /** The lightest tick, for pulses that repeat often. */
    fun performMicroHaptic(view: View) {
        view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
    }

    /** A light tap, a little firmer than the micro tick. */
    fun performLightHaptic(view: View) {
        view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
    }

    /** A firm confirmation, e.g. for a floating action button or a completed rotation. */
    fun performMediumHaptic(view: View) {
        val constant = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            HapticFeedbackConstants.CONFIRM
        } else {
            HapticFeedbackConstants.VIRTUAL_KEY
        }
        view.performHapticFeedback(constant)
    }

    /** The strongest view feedback, the same one a long press gives. */
    fun performHeavyHaptic(view: View) {
        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
    }

    /**
     * A tick for each step of a slider or swipe; on API 34+ the dedicated frequent-segment tick,
     * which the system keeps short enough to fire many times a second.
     */
    fun performSliderHaptic(view: View) {
        val constant = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            HapticFeedbackConstants.SEGMENT_FREQUENT_TICK
        } else {
            HapticFeedbackConstants.CLOCK_TICK
        }
        view.performHapticFeedback(constant)
    }

    /**
     * Two strong pulses on the vibrator itself, for events that happen without a view under the
     * finger (e.g. a shake gesture). Uses the predefined double-click effect on API 29+, and a
     * two-pulse waveform before that. Does nothing on devices without a vibrator.
     */
    fun performStrongDoubleHaptic(context: Context) {
        val target = vibrator ?: findVibrator(context) ?: return
        if (!target.hasVibrator()) return
        val effect = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            VibrationEffect.createPredefined(VibrationEffect.EFFECT_DOUBLE_CLICK)
        } else {
            // off 0 ms, on 40 ms, off 80 ms, on 40 ms, at full amplitude, played once
            VibrationEffect.createWaveform(longArrayOf(0, 40, 80, 40), intArrayOf(0, 255, 0, 255), -1)
        }
        target.vibrate(effect)
    }

    private fun findVibrator(context: Context): Vibrator? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Vibrator::class.java)
        }
}
