/*
 * A state automation runs its entry actions when its condition begins to hold and its exit actions
 * when it ends: a battery level range, followed through the system's battery broadcasts. A
 * calendar event state keeps an alarm to look again even when no event falls in the coming week.
 */
package com.qualario.essentials.engine

import android.Manifest
import android.app.AlarmManager
import android.content.Intent
import android.os.BatteryManager
import android.provider.CalendarContract
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.devicefeatures.CalendarProviderStandIn
import com.qualario.essentials.domain.diy.Action
import com.qualario.essentials.domain.diy.Automation
import com.qualario.essentials.domain.diy.State
import com.qualario.essentials.engine.Engine.app
import com.qualario.essentials.engine.Engine.save
import com.qualario.essentials.engine.Engine.waitUntil
import com.qualario.essentials.services.automation.modules.CalendarEventModule
import com.qualario.essentials.services.automation.receivers.AutomationAlarmReceiver
import com.qualario.essentials.viewmodels.MainViewModel
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Both tests save an automation through Engine.save and then drive what its module listens to.
 * battery sends ACTION_BATTERY_CHANGED with a level out of a scale of 100, and duo reads the
 * setting the Duo actions write, which waitUntil polls while the main looper turns. The calendar
 * test reads the shadow AlarmManager directly after saving.
 */
@RunWith(RobolectricTestRunner::class)
class StateFamiliesTest {

    private fun battery(level: Int) = app.sendBroadcast(
        Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, level)
            .putExtra(BatteryManager.EXTRA_SCALE, 100)
    )

    private fun duo() = SettingsRepository(app).getBoolean(MainViewModel.KEY_DUO_ENABLED)

    @Test
    fun aBatteryRangeRunsEntryWhenEnteredAndExitWhenLeft() {
        save(
            Automation(
                type = Automation.Type.STATE,
                state = State.BatteryLevel(0, 20),
                entryActionList = listOf(Action.TurnOnDuo),
                exitActionList = listOf(Action.TurnOffDuo)
            )
        )
        // 15 of 100 is 15 %, inside 0 to 20, so the entry action runs.
        battery(15)
        waitUntil("Duo switched on below 20 %") { duo() }
        // 60 % leaves the range, so the exit action switches Duo off again.
        battery(60)
        waitUntil("Duo switched off above 20 %") { !duo() }
    }

    @Test
    fun aCalendarEventStateWithNoEventThisWeekKeepsAnAlarmToLookAgain() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR)
        // Calendar queries under CalendarContract.AUTHORITY go to CalendarProviderStandIn;
        // clearing its instances leaves no event to find.
        Robolectric.setupContentProvider(CalendarProviderStandIn::class.java, CalendarContract.AUTHORITY)
        CalendarProviderStandIn.instances.clear()
        save(Automation(type = Automation.Type.STATE, state = State.CalendarEvent(), entryActionList = listOf(Action.TurnOnDuo)))

        // scheduledAlarms holds every alarm still set, whatever module set it.
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        // The alarm is recognised by the module id its pending intent carries in EXTRA_MODULE, not
        // by its time.
        assertTrue(alarms.any {
            it.operation?.let { op -> shadowOf(op).savedIntent.getStringExtra(AutomationAlarmReceiver.EXTRA_MODULE) } ==
                CalendarEventModule.ID
        })
    }
}
