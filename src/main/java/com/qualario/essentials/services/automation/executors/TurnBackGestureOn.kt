/*
 * Runs the turn-on action by switching the back gesture on through a SettingsRepository built from
 * the given context on each call.
 */
package com.qualario.essentials.services.automation.executors

import android.content.Context
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.domain.diy.Action

suspend fun Action.TurnOnBackGesture.execute(context: Context) {
    val settingsRepository = SettingsRepository(context)
    settingsRepository.backGesture.turnOn()
}
