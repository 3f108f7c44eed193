/*
 * One app on the standby buckets screen: its package, its label and the standby bucket the system
 * keeps it in now (a UsageStatsManager.STANDBY_BUCKET_* value), or null when it couldn't be read.
 */
package com.qualario.essentials.domain.model

data class AppStandbyInfo(
    val packageName: String,
    val label: String,
    val bucket: Int?
)
