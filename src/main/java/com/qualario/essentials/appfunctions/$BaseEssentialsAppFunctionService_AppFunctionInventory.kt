/*
 * The inventory of BaseEssentialsAppFunctionService's 18 functions, under the name that the
 * app-functions compiler gives it: each function id with its parameters (names and types as
 * EssentialsAppFunctionService reads them) and its result type, converted by the dto factories.
 * The dispatcher reads each request's parameters through it and writes the result with it.
 */
package com.qualario.essentials.appfunctions

import androidx.appfunctions.internal.AppFunctionInventory
import androidx.appfunctions.internal.AppFunctionMetadata
import androidx.appfunctions.internal.AppFunctionValueType
import androidx.appfunctions.internal.AppFunctionValueType.BooleanValue
import androidx.appfunctions.internal.AppFunctionValueType.IntValue
import androidx.appfunctions.internal.AppFunctionValueType.StringValue
import com.qualario.essentials.appfunctions.EssentialsAppFunctionService.Companion as Ids
import com.qualario.essentials.appfunctions.dto.`$AppFunctionResultFactory`
import com.qualario.essentials.appfunctions.dto.`$AutomationSummaryFactory`
import com.qualario.essentials.appfunctions.dto.`$CreateAutomationParamsFactory`
import com.qualario.essentials.appfunctions.dto.`$DeviceStatusResponseFactory`
import com.qualario.essentials.appfunctions.dto.`$FreezeTagSummaryFactory`

/**
 * Holds no state but the shared result type and this map, both built once when the inventory is
 * constructed; a function id that isn't a key of the map has no metadata here.
 */
class `$BaseEssentialsAppFunctionService_AppFunctionInventory` : AppFunctionInventory {
    /**
     * One object type over the AppFunctionResult factory, shared by every function that action
     * builds, so all of them write their answer alike; the status and the two list functions
     * declare their own result types instead.
     */
    private val result = AppFunctionValueType.ObjectValue(`$AppFunctionResultFactory`())

    /** A function that takes [parameters] and answers an AppFunctionResult. */
    private fun action(vararg parameters: Pair<String, AppFunctionValueType>) =
        AppFunctionMetadata(parameters.toMap(), result)

    /**
     * Keys are the companion constants of EssentialsAppFunctionService, so the ids here are the
     * same strings it uses. The map is built with mapOf, so if two constants held the same string,
     * the later entry would replace the earlier one. A function with several parameters lists each
     * by name: toggleAutomation takes automationId as a string and enabled as a boolean.
     * turnScreenOff calls action() with no pairs, which gives an empty parameter map.
     */
    override val functionIdToMetadataMap: Map<String, AppFunctionMetadata> = mapOf(
        Ids.FUNCTION_ID_GET_DEVICE_STATUS to
            AppFunctionMetadata(emptyMap(), AppFunctionValueType.ObjectValue(`$DeviceStatusResponseFactory`())),
        Ids.FUNCTION_ID_TOGGLE_FLASHLIGHT to action("enabled" to BooleanValue),
        Ids.FUNCTION_ID_TOGGLE_FLASHLIGHT_PULSE to action("enabled" to BooleanValue),
        Ids.FUNCTION_ID_TOGGLE_CAFFEINATE to action("enabled" to BooleanValue),
        Ids.FUNCTION_ID_TOGGLE_NOTIFICATION_LIGHTING to action("enabled" to BooleanValue),
        Ids.FUNCTION_ID_SET_LOW_POWER_MODE to action("enabled" to BooleanValue),
        Ids.FUNCTION_ID_SET_WALLPAPER_DIM to action("dimLevel" to IntValue),
        Ids.FUNCTION_ID_SET_ALWAYS_ON_DISPLAY to action("mode" to StringValue),
        Ids.FUNCTION_ID_SET_SOUND_MODE to action("mode" to StringValue),
        Ids.FUNCTION_ID_SET_LOCK_SCREEN_CLOCK_STYLE to action("style" to StringValue),
        Ids.FUNCTION_ID_TURN_SCREEN_OFF to action(),
        Ids.FUNCTION_ID_LIST_FREEZE_TAGS to
            AppFunctionMetadata(emptyMap(), AppFunctionValueType.ListValue(`$FreezeTagSummaryFactory`())),
        Ids.FUNCTION_ID_FREEZE_TAG_APPS to action("tagId" to StringValue),
        Ids.FUNCTION_ID_UNFREEZE_TAG_APPS to action("tagId" to StringValue),
        Ids.FUNCTION_ID_LIST_AUTOMATIONS to
            AppFunctionMetadata(emptyMap(), AppFunctionValueType.ListValue(`$AutomationSummaryFactory`())),
        Ids.FUNCTION_ID_CREATE_AUTOMATION to
            action("params" to AppFunctionValueType.ObjectValue(`$CreateAutomationParamsFactory`())),
        Ids.FUNCTION_ID_TOGGLE_AUTOMATION to action("automationId" to StringValue, "enabled" to BooleanValue),
        Ids.FUNCTION_ID_DELETE_AUTOMATION to action("automationId" to StringValue),
    )
}
