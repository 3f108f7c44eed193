/*
 * Resets the system's battery statistics (usage history and estimates) through the privileged
 * shell, root or Shizuku as the user chose.
 */
package com.qualario.essentials.utils

import android.content.Context

object BatteryStatsUtil {
    /** True when the shell ran the reset and it exited with 0. */
    fun resetStats(context: Context): Boolean = ShellUtils.runCommand(context, "dumpsys batterystats --reset")
}
