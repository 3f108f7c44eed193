/*
 * Runs the actions of enabled trigger automations whose ids arrive in the work input, but only
 * when the geofence transition code matches each trigger kind: entering for ArriveAtLocation,
 * exiting for LeaveLocation. The repository is initialized before its current automations snapshot
 * is filtered. Then each matching automation's action list goes to CombinedActionExecutor, one
 * automation after another.
 */
package com.qualario.essentials.services.automation

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.qualario.essentials.domain.diy.Automation
import com.qualario.essentials.domain.diy.DIYRepository
import com.qualario.essentials.domain.diy.Trigger
import com.qualario.essentials.services.automation.executors.CombinedActionExecutor

class LocationAutomationWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    companion object {
        const val KEY_AUTOMATION_IDS = "automation_ids"
        const val KEY_TRANSITION = "transition" // ENTER or EXIT
    }

    override suspend fun doWork(): Result {
        // A missing id array ends the work as a success with nothing run.
        val automationIds = inputData.getStringArray(KEY_AUTOMATION_IDS)?.toSet() ?: return Result.success()
        // A missing transition defaults to -1, which matches neither ENTER nor EXIT, so no
        // automation passes the second filter.
        val transition = inputData.getInt(KEY_TRANSITION, -1)

        DIYRepository.init(applicationContext)
        
        val automations = DIYRepository.automations.value
            .filter { it.isEnabled && it.type == Automation.Type.TRIGGER && automationIds.contains(it.id) }
            .filter { auto ->
                val trigger = auto.trigger
                when (trigger) {
                    is Trigger.ArriveAtLocation -> transition == com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_ENTER
                    is Trigger.LeaveLocation -> transition == com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_EXIT
                    else -> false
                }
            }

        for (automation in automations) {
            CombinedActionExecutor.executeAll(
                applicationContext,
                automation.actionList
            )
        }

        // Success is returned even when no automation matched.
        return Result.success()
    }
}
