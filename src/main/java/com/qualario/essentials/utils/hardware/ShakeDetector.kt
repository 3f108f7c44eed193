/*
 * Detects a deliberate shake from the accelerometer. A reading whose force (its magnitude over
 * gravity) passes SHAKE_THRESHOLD_G counts as one shake when it comes at least MIN_GAP_MS after the
 * last counted one; shakes more than RESET_MS apart start the count again. Each counted shake is
 * reported with its number, and the SHAKES_TO_COMPLETE-th completes the gesture and resets the
 * count. start and stop register and unregister the sensor listener; a device without an
 * accelerometer never reports.
 */
package com.qualario.essentials.utils.hardware

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock
import kotlin.math.sqrt

class ShakeDetector(
    context: Context,
    private val onShake: (count: Int) -> Unit,
    private val onComplete: () -> Unit
) : SensorEventListener {
    private val sensorManager = context.getSystemService(SensorManager::class.java)
    private var count = 0
    private var lastShakeAt = 0L

    fun start() {
        val accelerometer = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: return
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI)
    }

    fun stop() {
        sensorManager?.unregisterListener(this)
        count = 0
    }

    override fun onSensorChanged(event: SensorEvent) {
        val (x, y, z) = Triple(event.values[0], event.values[1], event.values[2])
        val force = sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH
        if (force < SHAKE_THRESHOLD_G) return
        val now = SystemClock.elapsedRealtime()
        if (count > 0 && now - lastShakeAt < MIN_GAP_MS) return
        if (now - lastShakeAt > RESET_MS) count = 0
        lastShakeAt = now
        count++
        onShake(count)
        if (count >= SHAKES_TO_COMPLETE) {
            count = 0
            onComplete()
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    private companion object {
        const val SHAKE_THRESHOLD_G = 2.5f
        const val MIN_GAP_MS = 250L
        const val RESET_MS = 1_500L
        const val SHAKES_TO_COMPLETE = 3
    }
}
