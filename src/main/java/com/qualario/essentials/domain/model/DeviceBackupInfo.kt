/*
 * The phone an app list was exported from, and when (epoch milliseconds and the same time written
 * out in the phone's locale).
 */
package com.qualario.essentials.domain.model

data class DeviceBackupInfo(
    val manufacturer: String,
    val brand: String,
    val model: String,
    val device: String,
    val product: String,
    val androidVersion: String,
    val sdkVersion: Int,
    val timestamp: Long,
    val formattedDate: String
)
