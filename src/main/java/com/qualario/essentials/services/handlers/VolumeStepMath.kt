/*
 * Clamps a stepped media volume to its range and scales the hold-repeat delay with the step size.
 */
package com.qualario.essentials.services.handlers

internal object VolumeStepMath {

    const val REPEAT_MS_PER_STEP = 100L

    const val MIN_REPEAT_INTERVAL_MS = 150L

    fun target(current: Int, min: Int, max: Int, steps: Int, raise: Boolean): Int =
        (current + if (raise) steps else -steps).coerceIn(min, max)

    /**
     * One step gives 150 ms from the floor, while three steps give 300 ms.
     */
    fun repeatIntervalMs(steps: Int): Long =
        maxOf(MIN_REPEAT_INTERVAL_MS, REPEAT_MS_PER_STEP * steps)
}
