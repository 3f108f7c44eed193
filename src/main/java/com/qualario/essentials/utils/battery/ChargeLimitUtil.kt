/*
 * Tells whether the phone is held by a charge limit: plugged in, below full, while the battery
 * reports that it is not taking charge (the system's charge limit or adaptive charging holds it).
 */
package com.qualario.essentials.utils.battery

import android.content.Context
import android.os.BatteryManager

object ChargeLimitUtil {
    fun isShielded(context: Context, level: Int, plugged: Boolean): Boolean {
        if (!plugged || level !in 0..99) return false
        val bm = context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager ?: return false
        return !bm.isCharging
    }
}
