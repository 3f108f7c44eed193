/*
 * The Hilight lights of the phones that have them (DeviceUtils.isHilightDevice), driven through the
 * privileged shell: they are the Linux multicolour LED class devices whose names start with
 * "hilight" under /sys/class/leds. An effect writes its colour to multi_intensity and full
 * brightness, then, after its duration, brightness 0; progress lights them at a brightness that
 * follows the fraction done. Without the shell or the LEDs nothing is written.
 */
package com.qualario.essentials.utils.hardware

import android.content.Context
import android.graphics.Color
import com.qualario.essentials.domain.model.HilightEffect
import com.qualario.essentials.utils.DeviceUtils
import com.qualario.essentials.utils.ShellUtils

object HilightLights {
    private const val LEDS = "/sys/class/leds"

    private fun leds(context: Context): List<String> =
        ShellUtils.runCommandWithOutput(context, "ls $LEDS").orEmpty().lines().map { it.trim() }
            .filter { it.startsWith("hilight") }

    /** Whether this phone's Hilight lights can be driven now: the device has them and the shell sees them. */
    fun isModeSupported(context: Context): Boolean =
        DeviceUtils.isHilightDevice() && ShellUtils.hasPermission(context) && leds(context).isNotEmpty()

    /** Plays [effect]; blocks for its duration, so call it off the main thread. */
    fun play(context: Context, effect: HilightEffect) {
        light(context, effect.color, MAX_BRIGHTNESS)
        Thread.sleep(effect.durationMs)
        light(context, effect.color, 0)
    }

    /** Lights them in [color] at a brightness that follows [fraction] (0 to 1). */
    fun showProgress(context: Context, color: Int, fraction: Float) =
        light(context, color, (fraction.coerceIn(0f, 1f) * MAX_BRIGHTNESS).toInt())

    private fun light(context: Context, color: Int, brightness: Int) {
        val rgb = "${Color.red(color)} ${Color.green(color)} ${Color.blue(color)}"
        leds(context).forEach { led ->
            ShellUtils.runCommand(
                context, "echo '$rgb' > $LEDS/$led/multi_intensity && echo $brightness > $LEDS/$led/brightness"
            )
        }
    }

    private const val MAX_BRIGHTNESS = 255
}
