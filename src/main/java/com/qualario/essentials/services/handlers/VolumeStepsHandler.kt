/*
 * Turns volume key presses into multi-step changes on the music stream, but only while the setting
 * is on, volume is not fixed, the audio mode is normal and no alarm is playing. A fresh key-down
 * steps once and records the direction and hold start. It then schedules repeatRunnable after the
 * system key-repeat timeout. The runnable keeps stepping at a step-scaled interval until key-up,
 * stop(), a volume limit, lapsed conditions or ten seconds of holding. All repeats run through one
 * main-looper handler that shares holdStartedAt and repeatRaise with onKeyEvent.
 */
package com.qualario.essentials.services.handlers

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.ViewConfiguration
import com.qualario.essentials.data.repository.SettingsRepository

class VolumeStepsHandler(context: Context) {

    private companion object {
        const val MAX_HOLD_MS = 10_000L
    }

    private val settingsRepository = SettingsRepository(context)
    private val audioManager = context.getSystemService(AudioManager::class.java)!!
    private val handler = Handler(Looper.getMainLooper())

    private var holdStartedAt = 0L

    private var repeatRaise = true

    /**
     * Reads the step count on every run, so a changed setting affects the next interval.
     */
    private val repeatRunnable: Runnable = object : Runnable {
        override fun run() {
            val heldFor = SystemClock.uptimeMillis() - holdStartedAt
            // Ends the chain once conditions lapse or the hold passes 10 s, even if key-up never
            // arrives.
            if (!isActive() || heldFor > MAX_HOLD_MS) return

            // At the minimum or maximum the volume cannot move, so repeating ends there.
            if (!stepMediaVolume(repeatRaise)) return

            handler.postDelayed(
                this,
                VolumeStepMath.repeatIntervalMs(settingsRepository.volumeStepsPerPress)
            )
        }
    }

    fun onKeyEvent(event: KeyEvent): Boolean {
        when (event.keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN -> Unit
            else -> return false
        }
        // Cancels any pending repeat and leaves the key unconsumed when stepping is inactive.
        if (!isActive()) {
            stop()
            return false
        }

        // Later key-downs with repeatCount above 0 are consumed but ignored, since the runnable
        // does the repeating.
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
            repeatRaise = event.keyCode == KeyEvent.KEYCODE_VOLUME_UP
            holdStartedAt = SystemClock.uptimeMillis()
            stepMediaVolume(repeatRaise)
            // Removing first keeps at most one pending repeat chain.
            handler.removeCallbacks(repeatRunnable)
            // Schedule repeat starting after standard Android key repeat timeout
            handler.postDelayed(repeatRunnable, ViewConfiguration.getKeyRepeatTimeout().toLong())
        } else if (event.action == KeyEvent.ACTION_UP) {
            stop()
        }
        // Every volume key event that reaches this point, including repeats, returns true.
        return true
    }

    fun adjustIfEnabled(raise: Boolean): Boolean {
        if (!isActive()) return false
        stepMediaVolume(raise)
        return true
    }

    fun stop() {
        handler.removeCallbacks(repeatRunnable)
    }

    private fun isActive(): Boolean =
        settingsRepository.isVolumeStepsEnabled &&
                !audioManager.isVolumeFixed &&
                audioManager.mode == AudioManager.MODE_NORMAL &&
                !isAlarmPlaying()

    private fun isAlarmPlaying(): Boolean =
        audioManager.activePlaybackConfigurations.any {
            it.audioAttributes.usage == AudioAttributes.USAGE_ALARM
        }

    private fun stepMediaVolume(raise: Boolean): Boolean {
        val steps = settingsRepository.volumeStepsPerPress
        val current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        // getStreamMinVolume exists only from API 28, and earlier releases use 0.
        val min = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            audioManager.getStreamMinVolume(AudioManager.STREAM_MUSIC)
        } else {
            0
        }
        val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        val target = VolumeStepMath.target(current, min, max, steps, raise)
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, target, AudioManager.FLAG_SHOW_UI)
        // The result is true only if the level moved; with current 15, max 15 and raise, the
        // target stays 15 and this returns false.
        return target != current
    }
}
