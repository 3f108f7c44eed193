/*
 * The app functions as the system's agents reach them: the test plays the system, binds
 * EssentialsAppFunctionService with the App Functions action, sends each request (function id and
 * AppFunctionData parameters) through the binder and reads the response back with the dto
 * factories. Effects are read where the app's own switches and screens read them: the stored
 * flags through MainViewModel, the Robolectric device (torch, ringer, battery saver, secure
 * settings, package states), the Shizuku stand-in's commands, DIYRepository and the DIY tab.
 */
package com.qualario.essentials.appfunctions

import android.accessibilityservice.AccessibilityService
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.os.BatteryManager
import android.os.CancellationSignal
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import androidx.appfunctions.AppFunctionData
import androidx.appfunctions.AppFunctionFunctionNotFoundException
import androidx.appfunctions.AppFunctionInvalidArgumentException
import androidx.appfunctions.ExecuteAppFunctionRequest
import androidx.appfunctions.ExecuteAppFunctionResponse
import androidx.appfunctions.service.AppFunctionService
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.qualario.essentials.MainActivity
import com.qualario.essentials.R
import com.qualario.essentials.appfunctions.dto.AppFunctionResult
import com.qualario.essentials.appfunctions.dto.AutomationSummary
import com.qualario.essentials.appfunctions.dto.CreateAutomationParams
import com.qualario.essentials.appfunctions.dto.DeviceStatusResponse
import com.qualario.essentials.appfunctions.dto.FreezeTagSummary
import com.qualario.essentials.appfunctions.dto.`$AppFunctionResultFactory`
import com.qualario.essentials.appfunctions.dto.`$AutomationSummaryFactory`
import com.qualario.essentials.appfunctions.dto.`$CreateAutomationParamsFactory`
import com.qualario.essentials.appfunctions.dto.`$DeviceStatusResponseFactory`
import com.qualario.essentials.appfunctions.dto.`$FreezeTagSummaryFactory`
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.domain.controller.CaffeinateController
import com.qualario.essentials.domain.diy.Action
import com.qualario.essentials.domain.diy.DIYRepository
import com.qualario.essentials.domain.diy.Trigger
import com.qualario.essentials.domain.model.AppTag
import com.qualario.essentials.services.CaffeinateService
import com.qualario.essentials.services.tiles.ScreenOffAccessibilityService
import com.qualario.essentials.viewmodels.MainViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowCameraCharacteristics
import rikka.shizuku.Shizuku
import stubs.shizuku.ShizukuServerStandIn

/**
 * Each test calls the service only through the binder the system would receive, and checks the
 * effects where the app's own screens and switches read them.
 */
@RunWith(RobolectricTestRunner::class)
class AppFunctionsJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val shizuku = ShizukuServerStandIn(app, true)
    private lateinit var service: ServiceController<EssentialsAppFunctionService>
    private lateinit var binder: AppFunctionService.ExecuteBinder

    @Before
    fun bindAsTheSystem() {
        Shizuku.onBinderReceived(shizuku, app.packageName)
        // The intent carries the App Functions action and names the service class, as the system's
        // bind does. onBind's result is cast to ExecuteBinder, the entry point for requests.
        val intent = Intent(AppFunctionService.SERVICE_INTERFACE).setClassName(app, EssentialsAppFunctionService::class.java.name)
        service = Robolectric.buildService(EssentialsAppFunctionService::class.java, intent).create()
        binder = service.get().onBind(intent) as AppFunctionService.ExecuteBinder
    }

    @After
    fun unbind() {
        service.destroy()
        // Stopping Caffeinate here keeps one that a test started from leaking into the next test.
        CaffeinateController.stop(app)
        Shizuku.onBinderReceived(null, app.packageName)
    }

    private fun awaitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /** Sends [function] with [parameters] through the binder and waits for the answer. */
    private fun execute(function: String, parameters: AppFunctionData = AppFunctionData.Builder().build()): ExecuteAppFunctionResponse {
        var response: ExecuteAppFunctionResponse? = null
        // Function ids are the class-qualified name, then "#", then the function. A name the
        // service does not define comes back as not found, as in the last test.
        val id = "com.qualario.essentials.appfunctions.BaseEssentialsAppFunctionService#$function"
        // The callback may run after executeAppFunction returns, so the response is awaited with
        // the looper idled.
        binder.executeAppFunction(ExecuteAppFunctionRequest(id, parameters), CancellationSignal()) { response = it }
        awaitUntil { response != null }
        return response!!
    }

    private fun returned(function: String, parameters: AppFunctionData = AppFunctionData.Builder().build()): AppFunctionData {
        val response = execute(function, parameters)
        // The message includes the whole response, so a failure shows the error instead of only a
        // failed cast.
        assertTrue("$function answered $response", response is ExecuteAppFunctionResponse.Success)
        return (response as ExecuteAppFunctionResponse.Success).returnValue
    }

    /**
     * Values are written by type: "enabled" to true becomes setBoolean and "dimLevel" to 40
     * becomes setInt. A CreateAutomationParams is encoded with its generated factory. The return
     * value is then decoded into an AppFunctionResult.
     */
    private fun result(function: String, vararg parameters: Pair<String, Any>): AppFunctionResult {
        val data = AppFunctionData.Builder().apply {
            parameters.forEach { (key, value) ->
                when (value) {
                    is Boolean -> setBoolean(key, value)
                    is Int -> setInt(key, value)
                    is String -> setString(key, value)
                    is CreateAutomationParams -> setAppFunctionData(key, `$CreateAutomationParamsFactory`().toAppFunctionData(value))
                }
            }
        }.build()
        return `$AppFunctionResultFactory`().fromAppFunctionData(
            returned(function, data).getAppFunctionData(ExecuteAppFunctionResponse.Success.PROPERTY_RETURN_VALUE)!!
        )
    }

    /**
     * Both list helpers decode every element with the generated factory, so the order of the
     * returned list is kept.
     */
    private fun freezeTags(): List<FreezeTagSummary> = returned("listFreezeTags")
        .getAppFunctionDataList(ExecuteAppFunctionResponse.Success.PROPERTY_RETURN_VALUE)!!
        .map(`$FreezeTagSummaryFactory`()::fromAppFunctionData)

    private fun automations(): List<AutomationSummary> = returned("listAutomations")
        .getAppFunctionDataList(ExecuteAppFunctionResponse.Success.PROPERTY_RETURN_VALUE)!!
        .map(`$AutomationSummaryFactory`()::fromAppFunctionData)

    private val camera get() = app.getSystemService(CameraManager::class.java)!!
    private val audio get() = app.getSystemService(AudioManager::class.java)!!

    /** A back camera with a flash, as a phone has. */
    private fun addFlashCamera() {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        shadowOf(camera).addCamera("0", characteristics)
    }

    /**
     * Unlike the accessibility tests, this install registers no launcher activity; freezing only
     * needs the package.
     */
    private fun install(pkg: String) = shadowOf(app.packageManager).installPackage(PackageInfo().apply {
        packageName = pkg
        applicationInfo = ApplicationInfo().apply { packageName = pkg }
    })

    /**
     * A disabled application is how these tests see an app as frozen.
     */
    private fun isEnabled(pkg: String) = app.packageManager.getApplicationInfo(pkg, 0).enabled

    @Test
    fun deviceStatusReportsTheBatteryRingerAndTheFeaturesThatAreOn() {
        shadowOf(app.getSystemService(BatteryManager::class.java)).apply {
            setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 64)
            setIsCharging(true)
        }
        audio.ringerMode = AudioManager.RINGER_MODE_VIBRATE
        // The flag is set through the view model, the same path the app's switch takes, so
        // getDeviceStatus must read it from there.
        MainViewModel(app).setNotificationLightingEnabled(true, app)
        CaffeinateController.start(app)
        Settings.Secure.putInt(app.contentResolver, "doze_always_on", 1)
        addFlashCamera()
        camera.setTorchMode("0", true)

        val status = `$DeviceStatusResponseFactory`().fromAppFunctionData(
            returned("getDeviceStatus").getAppFunctionData(ExecuteAppFunctionResponse.Success.PROPERTY_RETURN_VALUE)!!
        )

        // The response is compared whole, so any field that comes out different fails the test.
        assertEquals(DeviceStatusResponse(64, true, "VIBRATE", true, true, true, true), status)
    }

    @Test
    fun switchesAndSettingsChangeWhatTheAppsOwnSwitchesChange() {
        addFlashCamera()
        assertTrue(result("toggleFlashlight", "enabled" to true).success)
        assertTrue(shadowOf(camera).getTorchMode("0"))

        assertTrue(result("toggleFlashlightPulse", "enabled" to true).success)
        assertTrue(result("toggleNotificationLighting", "enabled" to true).success)
        // A fresh MainViewModel reads only what is stored, so true here means each function saved
        // the flag where the app's switches read it.
        val viewModel = MainViewModel(app)
        assertTrue(viewModel.isFlashlightPulseEnabled.value)
        assertTrue(viewModel.isNotificationLightingEnabled.value)

        assertTrue(result("toggleCaffeinate", "enabled" to true).success)
        // A start request for CaffeinateService is expected, and the controller reports that it is
        // starting.
        assertEquals(ComponentName(app, CaffeinateService::class.java), shadowOf(app).nextStartedService.component)
        assertTrue(CaffeinateController.isStarting.value)

        assertTrue(result("setLowPowerMode", "enabled" to true).success)
        assertTrue(app.getSystemService(PowerManager::class.java)!!.isPowerSaveMode)

        assertTrue(result("setWallpaperDim", "dimLevel" to 40).success)
        // The dim level is a percentage: 40 becomes 40 / 100 = 0.4 in the wallpaper shell command
        // sent through Shizuku.
        assertTrue("cmd wallpaper set-dim-amount 0.4" in shizuku.commands)

        // The mode string "Dynamic" writes 1 to doze_always_on and "Off" writes 0.
        assertTrue(result("setAlwaysOnDisplay", "mode" to "Dynamic").success)
        assertEquals(1, Settings.Secure.getInt(app.contentResolver, "doze_always_on"))
        assertTrue(result("setAlwaysOnDisplay", "mode" to "Off").success)
        assertEquals(0, Settings.Secure.getInt(app.contentResolver, "doze_always_on"))

        assertTrue(result("setSoundMode", "mode" to "SILENT").success)
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.ringerMode)

        // The style "SMALL" writes 0 to lockscreen_use_double_line_clock.
        assertTrue(result("setLockScreenClockStyle", "style" to "SMALL").success)
        assertEquals(0, Settings.Secure.getInt(app.contentResolver, "lockscreen_use_double_line_clock"))

        // turnScreenOff acts through a connected accessibility service. The finally block destroys
        // that service even if the assertion fails, so it cannot affect later tests.
        val accessibility = Robolectric.buildService(ScreenOffAccessibilityService::class.java).create()
        accessibility.get().onServiceConnected()
        try {
            assertTrue(result("turnScreenOff").success)
            assertEquals(
                listOf(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN),
                shadowOf(accessibility.get()).globalActionsPerformed
            )
        } finally {
            accessibility.destroy()
        }
    }

    @Test
    fun freezeTagsAreListedWithTheirAppsAndFrozenAndUnfrozenTogether() {
        listOf("com.example.mail", "com.example.chat", "com.example.game").forEach(::install)
        SettingsRepository(app).saveFreezeTags(listOf(
            AppTag("work", "Work", listOf("com.example.mail", "com.example.chat")),
            AppTag("games", "Games", listOf("com.example.game")),
        ))
        // Summaries carry the id, name, app count and frozen state, in the order the tags were
        // saved. Both start unfrozen.
        assertEquals(
            listOf(FreezeTagSummary("work", "Work", 2, false), FreezeTagSummary("games", "Games", 1, false)),
            freezeTags()
        )

        assertTrue(result("freezeTagApps", "tagId" to "work").success)
        assertFalse(isEnabled("com.example.mail"))
        assertFalse(isEnabled("com.example.chat"))
        // Freezing "work" disables only its two apps; the game in the other tag stays enabled.
        assertTrue(isEnabled("com.example.game"))
        // Once both of its apps are disabled, the "work" tag reports itself as frozen.
        assertEquals(listOf(true, false), freezeTags().map { it.isFrozen })

        assertTrue(result("unfreezeTagApps", "tagId" to "work").success)
        assertTrue(isEnabled("com.example.mail"))
        assertTrue(isEnabled("com.example.chat"))
    }

    @Test
    fun automationsAreCreatedListedSwitchedAndDeletedAsTheDiyTabShowsThem() {
        // Only the fields for a schedule trigger with a sound-mode action carry meaning; the rest
        // are zeros and empty strings.
        val params = CreateAutomationParams(
            title = "Quiet mornings", type = "TRIGGER", triggerType = "Schedule", stateType = "",
            actionType = "SoundMode", hour = 7, minute = 30, endHour = 0, endMinute = 0, soundMode = "VIBRATE",
            dimWallpaperAmount = 0f, freezeTagId = "", freezeMode = "",
        )
        assertTrue(result("createAutomation", "params" to params).success)
        val stored = DIYRepository.automations.value.single()
        assertEquals(Trigger.Schedule(7, 30), stored.trigger)
        assertEquals(listOf(Action.SoundMode(Action.SoundModeType.VIBRATE)), stored.actionList)
        // The listed title is the schedule trigger's label, not "Quiet mornings". That label is
        // also what the DIY tab shows, which the check below relies on.
        val title = app.getString(R.string.diy_trigger_schedule)
        assertEquals(
            listOf(AutomationSummary(stored.id, title, "TRIGGER", true, Trigger.Schedule(7, 30).toString(), 1)),
            automations()
        )
        ActivityScenario.launch(MainActivity::class.java).use {
            // One second is let pass before the DIY tab is selected, then the label is looked for
            // on that tab.
            compose.mainClock.advanceTimeBy(1_000)
            compose.onNode(isSelectable() and hasText(app.getString(R.string.tab_diy))).performClick()
            compose.onNodeWithText(title).assertExists()
        }

        assertTrue(result("toggleAutomation", "automationId" to stored.id, "enabled" to false).success)
        assertFalse(DIYRepository.automations.value.single().isEnabled)
        assertFalse(automations().single().isEnabled)

        // After deletion, both the repository and the listAutomations function must be empty.
        assertTrue(result("deleteAutomation", "automationId" to stored.id).success)
        assertTrue(DIYRepository.automations.value.isEmpty())
        assertTrue(automations().isEmpty())
    }

    @Test
    fun unknownFunctionsAreNotFoundAndBadParametersAnswerErrors() {
        // A name the service does not know fails as not found.
        val unknown = execute("brewCoffee")
        assertTrue((unknown as ExecuteAppFunctionResponse.Error).error is AppFunctionFunctionNotFoundException)

        // A missing required parameter and a nested object of the wrong type both fail as invalid
        // arguments, before any function body runs.
        val missing = execute("toggleFlashlight")
        assertTrue((missing as ExecuteAppFunctionResponse.Error).error is AppFunctionInvalidArgumentException)
        val wrongType = execute(
            "createAutomation",
            AppFunctionData.Builder().setAppFunctionData("params", AppFunctionData.Builder("other.Type").build()).build()
        )
        assertTrue((wrongType as ExecuteAppFunctionResponse.Error).error is AppFunctionInvalidArgumentException)

        // Values of the right type but outside the accepted set return success = false rather than
        // an error. Each check also confirms nothing changed: the ringer stays normal, no
        // wallpaper command is sent, and no automation is stored.
        audio.ringerMode = AudioManager.RINGER_MODE_NORMAL
        assertFalse(result("setSoundMode", "mode" to "LOUD").success)
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.ringerMode)
        // 150 is rejected where 40 was accepted in the earlier test.
        assertFalse(result("setWallpaperDim", "dimLevel" to 150).success)
        assertTrue(shizuku.commands.none { it.contains("wallpaper") })
        assertFalse(result("freezeTagApps", "tagId" to "nope").success)
        assertFalse(result("toggleAutomation", "automationId" to "nope", "enabled" to true).success)
        val badTrigger = CreateAutomationParams(
            title = "x", type = "TRIGGER", triggerType = "Sunrise", stateType = "", actionType = "TurnOnFlashlight",
            hour = 0, minute = 0, endHour = 0, endMinute = 0, soundMode = "", dimWallpaperAmount = 0f,
            freezeTagId = "", freezeMode = "",
        )
        assertFalse(result("createAutomation", "params" to badTrigger).success)
        assertTrue(DIYRepository.automations.value.isEmpty())
    }
}
