/*
 * Runs one settings backup each time the periodic job enqueued by AutoBackupManager.schedule
 * fires.
 */
package com.qualario.essentials.utils

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class AutoBackupWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        AutoBackupManager.runBackup(applicationContext)
        return Result.success()
    }
}
