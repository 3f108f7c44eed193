/*
 * One reading of the phone's battery, as BatteryInfoUtil.read takes it from the device: the
 * battery broadcast, BatteryManager's properties, the power supply files and the thermal zones.
 * Fields that the device does not report are null. Units are as the sources give them: the
 * temperature in tenths of a degree, capacities and the charge counter in mAh or µAh (the screen
 * scales values above 10000), currents in mA, dates in seconds since the epoch.
 */
package com.qualario.essentials.utils.battery

data class BatteryDetails(
    val health: Int,
    val temperature: Int,
    val plugged: Int,
    val voltage: Int,
    val technology: String,
    val stateOfHealth: Int? = null,
    val cycleCount: Int? = null,
    val chargeFull: Long? = null,
    val chargeFullDesign: Long? = null,
    val chargingPolicy: Int? = null,
    val maxChargingCurrent: Int? = null,
    val maxChargingVoltage: Int? = null,
    val chargeTimeRemainingMs: Long? = null,
    val chargeCounter: Int? = null,
    val currentNowMa: Int? = null,
    val currentAvgMa: Int? = null,
    val remainingEnergyMwh: Long? = null,
    val manufacturingDate: Long? = null,
    val firstUsageDate: Long? = null,
    val serialNumber: String? = null,
    val partStatus: Int? = null,
    val thermalInfo: ThermalInfo? = null
) {
    /**
     * The thermal zones the device lets the app read, the hottest CPU, GPU and skin zone among
     * them (°C, null when no zone of that kind), and the system's thermal status (0 none to 6
     * shutdown).
     */
    data class ThermalInfo(
        val items: List<Pair<String, Float>>,
        val maxCpuTemp: Float?,
        val maxGpuTemp: Float?,
        val skinTemp: Float?,
        val maxThrottlingStatus: Int
    )
}
