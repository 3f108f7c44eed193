/*
 * Tells whether the phone's charging is held back by the system's charge limit (the "limit to
 * 80 %" charging policy). The policy is read from BatteryManager each call; the plug state comes
 * from the caller's charging flag or, when charging has stopped at the limit, from the sticky
 * battery broadcast. Nothing is cached.
 */
package com.qualario.essentials.utils.battery

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

object ChargeLimitUtil {
    /** BatteryManager.BATTERY_PROPERTY_CHARGING_POLICY (a system property, readable with BATTERY_STATS). */
    private const val PROPERTY_CHARGING_POLICY = 9

    /** BatteryManager.CHARGING_POLICY_ADAPTIVE_LONGLIFE: charging stops at [LIMIT_LEVEL]. */
    private const val POLICY_LONGLIFE = 4

    /** The level at which the long-life policy stops charging. */
    private const val LIMIT_LEVEL = 80

    /**
     * True when the charge limit is on, the phone is on power ([charging], or plugged in by the
     * battery broadcast) and [level] has reached the limit, so the phone is held there rather
     * than charging. For example level 80 on power with the limit on gives true; level 79, or the
     * limit off, gives false.
     */
    fun isShielded(context: Context, level: Int, charging: Boolean): Boolean {
        if (level < LIMIT_LEVEL) return false
        val bm = context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager ?: return false
        val policy = try { bm.getIntProperty(PROPERTY_CHARGING_POLICY) } catch (e: SecurityException) { return false }
        if (policy != POLICY_LONGLIFE) return false
        if (charging) return true
        val sticky = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        return (sticky?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0
    }
}
