/*
 * Batch form of the single-package standby setter: resolves the bucket name once, then runs one am
 * set-standby-bucket command per package, one after another on a single IO coroutine.
 */
package com.qualario.essentials.viewmodels

import android.app.usage.UsageStatsManager
import android.content.Context
import androidx.lifecycle.viewModelScope
import com.qualario.essentials.utils.ShellUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

fun MainViewModel.setAppsStandbyBucket(
    targetBucket: Int,
    packageNames: Set<String>,
    context: Context
) {
    viewModelScope.launch(Dispatchers.IO) {
        // Any value outside the five known buckets becomes "active".
        val bucketName = when (targetBucket) {
            UsageStatsManager.STANDBY_BUCKET_ACTIVE -> "active"
            UsageStatsManager.STANDBY_BUCKET_WORKING_SET -> "working_set"
            UsageStatsManager.STANDBY_BUCKET_FREQUENT -> "frequent"
            UsageStatsManager.STANDBY_BUCKET_RARE -> "rare"
            UsageStatsManager.STANDBY_BUCKET_RESTRICTED -> "restricted"
            else -> "active"
        }
        // An empty set runs no commands; commands run in the set's iteration order, and none of
        // their results are checked.
        for (packageName in packageNames) {
            val command = "am set-standby-bucket $packageName $bucketName"
            ShellUtils.runCommand(context, command)
        }
    }
}
