/*
 * Automations are stored: what is saved is there again, field for field, after the repository
 * reads its file anew (as at the next process start), including actions with settings, data
 * object actions, triggers, states, and the enabled switch.
 */
package com.qualario.essentials.engine

import com.qualario.essentials.domain.diy.Action
import com.qualario.essentials.domain.diy.Automation
import com.qualario.essentials.domain.diy.DIYRepository
import com.qualario.essentials.domain.diy.State
import com.qualario.essentials.domain.diy.Trigger
import com.qualario.essentials.engine.Engine.app
import com.qualario.essentials.engine.Engine.save
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AutomationStoreTest {

    @Test
    fun savedAutomationsAreThereAfterTheRepositoryReadsItsFileAgain() {
        val schedule = Automation(
            trigger = Trigger.Schedule(7, 30, setOf(Calendar.MONDAY, Calendar.FRIDAY)),
            actionList = listOf(
                Action.SetVolume(Action.VolumeChannel.ALARM, 80),
                Action.ToggleFlashlight,
                Action.CustomSettings(listOf(Action.SettingsEntry(Action.SettingsTable.GLOBAL, "k", "v")))
            )
        )
        val battery = Automation(
            type = Automation.Type.STATE,
            state = State.BatteryLevel(0, 20),
            entryActionList = listOf(Action.TurnOnLowPower),
            exitActionList = listOf(Action.TurnOffLowPower)
        )
        save(schedule)
        save(battery)
        DIYRepository.setAutomationEnabled(battery.id, false)

        DIYRepository.init(app)

        assertEquals(listOf(schedule, battery.copy(isEnabled = false)), DIYRepository.automations.value)
        // A data object comes back as its single instance.
        assertSame(Action.ToggleFlashlight, DIYRepository.automations.value[0].actionList[1])
    }
}
