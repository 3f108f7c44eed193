/*
 * Maps a usage-stats standby bucket constant to its shell name and runs am set-standby-bucket for
 * one package on the IO dispatcher.
 */
package com.qualario.essentials.viewmodels

import android.app.usage.UsageStatsManager
import android.content.Context
import androidx.lifecycle.viewModelScope
import com.qualario.essentials.utils.ShellUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

fun MainViewModel.setAppStandbyBucket(targetBucket: Int, context: Context, packageName: String) {
    viewModelScope.launch(Dispatchers.IO) {
        // Unknown values fall back to "active"; for example STANDBY_BUCKET_RARE yields "rare" and
        // the command "am set-standby-bucket <package> rare".
        val bucketName = when (targetBucket) {
            UsageStatsManager.STANDBY_BUCKET_ACTIVE -> "active"
            UsageStatsManager.STANDBY_BUCKET_WORKING_SET -> "working_set"
            UsageStatsManager.STANDBY_BUCKET_FREQUENT -> "frequent"
            UsageStatsManager.STANDBY_BUCKET_RARE -> "rare"
            UsageStatsManager.STANDBY_BUCKET_RESTRICTED -> "restricted"
            else -> "active"
        }
        val command = "am set-standby-bucket $packageName $bucketName"
        // The command's result is not checked.
        ShellUtils.runCommand(context, command)
    }
}
