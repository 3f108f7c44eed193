/*
 * Reads the battery details from the device and words their codes for the battery details screen.
 * readBasic takes what the sticky battery broadcast carries (health, temperature, plug, voltage,
 * technology, cycles, charger limits) and is cheap; read adds BatteryManager's properties (some
 * need BATTERY_STATS), the power supply files and the thermal zones, and may be slow, so callers
 * run it off the main thread. The format functions give plain English, as the values are codes
 * of the platform.
 */
package com.qualario.essentials.utils.battery

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object BatteryInfoUtil {
    // BatteryManager's system properties (readable with BATTERY_STATS).
    private const val PROPERTY_MANUFACTURING_DATE = 7
    private const val PROPERTY_FIRST_USAGE_DATE = 8
    private const val PROPERTY_CHARGING_POLICY = 9
    private const val PROPERTY_STATE_OF_HEALTH = 10
    private const val PROPERTY_PART_STATUS = 12

    private const val POWER_SUPPLY = "/sys/class/power_supply/battery"
    private const val THERMAL = "/sys/class/thermal"

    /** The broadcast's readings only; the other fields stay null. */
    fun readBasic(context: Context): BatteryDetails {
        val b = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: Intent()
        return BatteryDetails(
            health = b.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN),
            temperature = b.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0),
            plugged = b.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0),
            voltage = b.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0),
            technology = b.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY).orEmpty(),
            cycleCount = b.intOrNull(BatteryManager.EXTRA_CYCLE_COUNT),
            maxChargingCurrent = b.intOrNull(BatteryManager.EXTRA_MAX_CHARGING_CURRENT),
            maxChargingVoltage = b.intOrNull(BatteryManager.EXTRA_MAX_CHARGING_VOLTAGE)
        )
    }

    /**
     * Everything the device reports. A property the device does not have reads as
     * Integer.MIN_VALUE or 0 and becomes null; currents come in µA and are given in mA, the energy
     * counter comes in nWh and is given in mWh.
     */
    fun read(context: Context): BatteryDetails {
        val bm = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        fun prop(id: Int): Int? = runCatching { bm.getIntProperty(id) }.getOrNull()
            ?.takeIf { it != Int.MIN_VALUE && it != 0 }
        fun longProp(id: Int): Long? = runCatching { bm.getLongProperty(id) }.getOrNull()
            ?.takeIf { it != Long.MIN_VALUE && it > 0 }
        val remaining = runCatching { bm.computeChargeTimeRemaining() }.getOrDefault(-1L)
        return readBasic(context).copy(
            stateOfHealth = prop(PROPERTY_STATE_OF_HEALTH),
            chargingPolicy = prop(PROPERTY_CHARGING_POLICY),
            chargeFull = sysfs("charge_full"),
            chargeFullDesign = sysfs("charge_full_design"),
            chargeTimeRemainingMs = remaining.takeIf { it > 0 },
            chargeCounter = prop(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER),
            currentNowMa = prop(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW)?.let { it / 1000 },
            currentAvgMa = prop(BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE)?.let { it / 1000 },
            remainingEnergyMwh = longProp(BatteryManager.BATTERY_PROPERTY_ENERGY_COUNTER)?.let { it / 1_000_000 },
            manufacturingDate = longProp(PROPERTY_MANUFACTURING_DATE),
            firstUsageDate = longProp(PROPERTY_FIRST_USAGE_DATE),
            partStatus = prop(PROPERTY_PART_STATUS),
            thermalInfo = thermal(context)
        ).let { d -> if (d.cycleCount == null) d.copy(cycleCount = sysfs("cycle_count")?.toInt()) else d }
    }

    /** Whether the app may read the system's battery statistics (health, cycles, policy). */
    fun hasBatteryStatsPermission(context: Context): Boolean =
        context.checkSelfPermission(Manifest.permission.BATTERY_STATS) == PackageManager.PERMISSION_GRANTED

    fun formatHealth(health: Int): String = when (health) {
        BatteryManager.BATTERY_HEALTH_GOOD -> "Good"
        BatteryManager.BATTERY_HEALTH_OVERHEAT -> "Overheated"
        BatteryManager.BATTERY_HEALTH_DEAD -> "Dead"
        BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE -> "Over voltage"
        BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE -> "Failure"
        BatteryManager.BATTERY_HEALTH_COLD -> "Cold"
        else -> "Unknown"
    }

    fun formatPlugged(plugged: Int): String = when (plugged) {
        0 -> "On battery"
        BatteryManager.BATTERY_PLUGGED_AC -> "AC charger"
        BatteryManager.BATTERY_PLUGGED_USB -> "USB"
        BatteryManager.BATTERY_PLUGGED_WIRELESS -> "Wireless"
        BatteryManager.BATTERY_PLUGGED_DOCK -> "Dock"
        else -> "Plugged in"
    }

    fun formatChargingPolicy(policy: Int): String = when (policy) {
        1 -> "Default"
        2 -> "Adaptive (screen)"
        3 -> "Adaptive (alarm)"
        4 -> "Limited to 80%"
        else -> "Unknown"
    }

    /** For example 3 900 000 ms gives "1h 5m" and 300 000 ms gives "5m". */
    fun formatChargeTimeRemaining(ms: Long): String {
        val minutes = ms / 60_000
        val h = minutes / 60
        val m = minutes % 60
        return if (h > 0) "${h}h ${m}m" else "${m}m"
    }

    fun formatPartStatus(status: Int): String = when (status) {
        BatteryManager.PART_STATUS_ORIGINAL -> "Original"
        BatteryManager.PART_STATUS_REPLACED -> "Replaced"
        else -> "Unsupported"
    }

    /** The date of [seconds] since the epoch, and whether it lies in the future (a bad reading). */
    fun formatDate(seconds: Long): Pair<String, Boolean> {
        val millis = seconds * 1000
        return SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(millis)) to
            (millis > System.currentTimeMillis())
    }

    private fun Intent.intOrNull(key: String): Int? =
        if (hasExtra(key)) getIntExtra(key, 0).takeIf { it > 0 } else null

    private fun sysfs(name: String): Long? =
        runCatching { File(POWER_SUPPLY, name).readText().trim().toLong() }.getOrNull()?.takeIf { it > 0 }

    /** Zones whose type names a CPU, GPU or skin sensor; their files give millidegrees. */
    private fun thermal(context: Context): BatteryDetails.ThermalInfo {
        val zones = File(THERMAL).listFiles { f -> f.name.startsWith("thermal_zone") }.orEmpty()
        val items = zones.mapNotNull { zone ->
            runCatching {
                File(zone, "type").readText().trim() to File(zone, "temp").readText().trim().toFloat() / 1000f
            }.getOrNull()
        }
        fun hottest(word: String) = items.filter { it.first.contains(word, ignoreCase = true) }.maxOfOrNull { it.second }
        val status = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            (context.getSystemService(Context.POWER_SERVICE) as PowerManager).currentThermalStatus
        } else 0
        return BatteryDetails.ThermalInfo(items, hottest("cpu"), hottest("gpu"), hottest("skin"), status)
    }
}
