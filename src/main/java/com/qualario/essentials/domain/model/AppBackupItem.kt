/*
 * One app in the exported app list: its name, package, version and install details as the
 * package manager gives them (installer, SDK levels and times may be missing).
 */
package com.qualario.essentials.domain.model

data class AppBackupItem(
    val name: String,
    val packageName: String,
    val versionName: String,
    val versionCode: Long,
    val firstInstallTime: Long,
    val lastUpdateTime: Long,
    val installerSource: String?,
    val minSdkVersion: Int?,
    val targetSdkVersion: Int?
)
