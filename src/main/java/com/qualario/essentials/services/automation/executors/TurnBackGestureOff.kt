/*
 * Runs the turn-off action by switching the back gesture off through a SettingsRepository built
 * from the given context on each call.
 */
package com.qualario.essentials.services.automation.executors

import android.content.Context
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.domain.diy.Action

suspend fun Action.TurnOffBackGesture.execute(context: Context) {
    val settingsRepository = SettingsRepository(context)
    settingsRepository.backGesture.turnOff()
}
