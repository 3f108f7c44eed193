/*
 * Routes incoming app-function execution requests to the device-control methods inherited from the
 * base service. A coroutine scope is created in onCreate, and each request is passed to the
 * AndroidX dispatcher together with that scope, a generated inventory, the cancellation signal and
 * the result callback. The dispatcher then calls back with the decoded parameter map, and the
 * identifier picks exactly one base method. The scope is cancelled in onDestroy, so onCreate must
 * run before any request is executed.
 */
package com.qualario.essentials.appfunctions

import android.os.CancellationSignal
import androidx.appfunctions.AppFunctionFunctionNotFoundException
import androidx.appfunctions.ExecuteAppFunctionRequest
import androidx.appfunctions.ExecuteAppFunctionResponse
import androidx.appfunctions.internal.AppFunctionExecutionDispatcher
import androidx.appfunctions.internal.AppFunctionInventory
import androidx.appfunctions.internal.Dispatchers
import com.qualario.essentials.appfunctions.dto.CreateAutomationParams
import java.util.function.Consumer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * Concrete implementation of the EssentialsAppFunction service that lets host apps
 * discover and invoke device functions (e.g., flashlight).
 */
class EssentialsAppFunctionService : BaseEssentialsAppFunctionService() {
  /**
   * Shared by onExecuteFunction and onDestroy; being lateinit, any use before onCreate throws an
   * UninitializedPropertyAccessException.
   */
  private lateinit var scope: CoroutineScope

  /**
   * Each identifier is the base class's qualified name, then '#', then the method name. Matching
   * is by exact string equality, so a request whose identifier differs by even one character goes
   * to the not-found branch.
   */
  companion object {
    const val FUNCTION_ID_CREATE_AUTOMATION =
        "com.qualario.essentials.appfunctions.BaseEssentialsAppFunctionService#createAutomation"
    const val FUNCTION_ID_DELETE_AUTOMATION =
        "com.qualario.essentials.appfunctions.BaseEssentialsAppFunctionService#deleteAutomation"
    const val FUNCTION_ID_FREEZE_TAG_APPS =
        "com.qualario.essentials.appfunctions.BaseEssentialsAppFunctionService#freezeTagApps"
    const val FUNCTION_ID_GET_DEVICE_STATUS =
        "com.qualario.essentials.appfunctions.BaseEssentialsAppFunctionService#getDeviceStatus"
    const val FUNCTION_ID_LIST_AUTOMATIONS =
        "com.qualario.essentials.appfunctions.BaseEssentialsAppFunctionService#listAutomations"
    const val FUNCTION_ID_LIST_FREEZE_TAGS =
        "com.qualario.essentials.appfunctions.BaseEssentialsAppFunctionService#listFreezeTags"
    const val FUNCTION_ID_SET_ALWAYS_ON_DISPLAY =
        "com.qualario.essentials.appfunctions.BaseEssentialsAppFunctionService#setAlwaysOnDisplay"
    const val FUNCTION_ID_SET_LOCK_SCREEN_CLOCK_STYLE =
        "com.qualario.essentials.appfunctions.BaseEssentialsAppFunctionService#setLockScreenClockStyle"
    const val FUNCTION_ID_SET_LOW_POWER_MODE =
        "com.qualario.essentials.appfunctions.BaseEssentialsAppFunctionService#setLowPowerMode"
    const val FUNCTION_ID_SET_SOUND_MODE =
        "com.qualario.essentials.appfunctions.BaseEssentialsAppFunctionService#setSoundMode"
    const val FUNCTION_ID_SET_WALLPAPER_DIM =
        "com.qualario.essentials.appfunctions.BaseEssentialsAppFunctionService#setWallpaperDim"
    const val FUNCTION_ID_TOGGLE_AUTOMATION =
        "com.qualario.essentials.appfunctions.BaseEssentialsAppFunctionService#toggleAutomation"
    const val FUNCTION_ID_TOGGLE_CAFFEINATE =
        "com.qualario.essentials.appfunctions.BaseEssentialsAppFunctionService#toggleCaffeinate"
    const val FUNCTION_ID_TOGGLE_FLASHLIGHT =
        "com.qualario.essentials.appfunctions.BaseEssentialsAppFunctionService#toggleFlashlight"
    const val FUNCTION_ID_TOGGLE_FLASHLIGHT_PULSE =
        "com.qualario.essentials.appfunctions.BaseEssentialsAppFunctionService#toggleFlashlightPulse"
    const val FUNCTION_ID_TOGGLE_NOTIFICATION_LIGHTING =
        "com.qualario.essentials.appfunctions.BaseEssentialsAppFunctionService#toggleNotificationLighting"
    const val FUNCTION_ID_TURN_SCREEN_OFF =
        "com.qualario.essentials.appfunctions.BaseEssentialsAppFunctionService#turnScreenOff"
    const val FUNCTION_ID_UNFREEZE_TAG_APPS =
        "com.qualario.essentials.appfunctions.BaseEssentialsAppFunctionService#unfreezeTagApps"
  }

  /**
   * Builds a new inventory object on every call, and onExecuteFunction calls this once per
   * request.
   */
  override fun resolveInventory(): AppFunctionInventory {
    return `$BaseEssentialsAppFunctionService_AppFunctionInventory`()
  }

  override fun onCreate() {
    super.onCreate()
    // SupervisorJob keeps one failing function's coroutine from cancelling the whole scope, so
    // later requests can still run.
    scope = CoroutineScope(SupervisorJob() + Dispatchers.main)
  }

  override fun onExecuteFunction(
      request: ExecuteAppFunctionRequest,
      cancellationSignal: CancellationSignal,
      callback: Consumer<ExecuteAppFunctionResponse>,
  ) {
    // The lambda's return value is what the dispatcher reports through the callback. Each
    // parameters lookup is cast to a non-null type, so a missing key or a value of another type
    // throws instead of reaching the base method. An identifier with no branch throws
    // AppFunctionFunctionNotFoundException naming that identifier.
    AppFunctionExecutionDispatcher.dispatchExecuteAppFunction(
        scope,
        request,
        resolveInventory(),
        cancellationSignal,
        callback,
    ) { parameters ->
      when (request.functionIdentifier) {
        // Branch order has no effect, since every constant is a distinct string and exactly one
        // can match.
        FUNCTION_ID_GET_DEVICE_STATUS ->
            getDeviceStatus()
        FUNCTION_ID_UNFREEZE_TAG_APPS ->
            unfreezeTagApps(parameters["tagId"] as String)
        FUNCTION_ID_TOGGLE_FLASHLIGHT ->
            toggleFlashlight(parameters["enabled"] as Boolean)
        FUNCTION_ID_SET_WALLPAPER_DIM ->
            setWallpaperDim(parameters["dimLevel"] as Int)
        FUNCTION_ID_TOGGLE_CAFFEINATE ->
            toggleCaffeinate(parameters["enabled"] as Boolean)
        FUNCTION_ID_TOGGLE_NOTIFICATION_LIGHTING ->
            toggleNotificationLighting(parameters["enabled"] as Boolean)
        FUNCTION_ID_SET_LOW_POWER_MODE ->
            setLowPowerMode(parameters["enabled"] as Boolean)
        FUNCTION_ID_LIST_FREEZE_TAGS ->
            listFreezeTags()
        // This branch receives a whole CreateAutomationParams object under the key "params" rather
        // than separate primitive values.
        FUNCTION_ID_CREATE_AUTOMATION ->
            createAutomation(parameters["params"] as CreateAutomationParams)
        FUNCTION_ID_FREEZE_TAG_APPS ->
            freezeTagApps(parameters["tagId"] as String)
        // This is the only branch that reads two keys. Both "automationId" and "enabled" must be
        // present for the call to proceed.
        FUNCTION_ID_TOGGLE_AUTOMATION ->
            toggleAutomation(
                parameters["automationId"] as String,
                parameters["enabled"] as Boolean,
            )
        // The mode is forwarded as a raw String, and this branch does no validation of its value.
        FUNCTION_ID_SET_ALWAYS_ON_DISPLAY ->
            setAlwaysOnDisplay(parameters["mode"] as String)
        FUNCTION_ID_TURN_SCREEN_OFF ->
            turnScreenOff()
        FUNCTION_ID_SET_SOUND_MODE ->
            setSoundMode(parameters["mode"] as String)
        FUNCTION_ID_DELETE_AUTOMATION ->
            deleteAutomation(parameters["automationId"] as String)
        FUNCTION_ID_SET_LOCK_SCREEN_CLOCK_STYLE ->
            setLockScreenClockStyle(parameters["style"] as String)
        FUNCTION_ID_LIST_AUTOMATIONS ->
            listAutomations()
        FUNCTION_ID_TOGGLE_FLASHLIGHT_PULSE ->
            toggleFlashlightPulse(parameters["enabled"] as Boolean)
        else ->
            throw AppFunctionFunctionNotFoundException(
                "${request.functionIdentifier} is not available"
            )
      }
    }
  }

  /**
   * Cancelling before super.onDestroy stops any function coroutines still running while the
   * service is still alive.
   */
  override fun onDestroy() {
    scope.cancel()
    super.onDestroy()
  }
}
