/*
 * The exported app list as written to the file: the phone, the number of apps and the apps.
 */
package com.qualario.essentials.domain.model

data class AppListBackup(
    val deviceInfo: DeviceBackupInfo,
    val totalApps: Int,
    val apps: List<AppBackupItem>
)
