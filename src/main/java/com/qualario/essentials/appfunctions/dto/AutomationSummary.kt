/*
 * One DIY automation as listAutomations reports it: its id, the title its card in the DIY tab
 * shows, its type (an Automation.Type name), whether it is on, its trigger or state with their
 * details, and how many actions it runs (entry and exit actions counted together).
 */
package com.qualario.essentials.appfunctions.dto

import androidx.appfunctions.AppFunctionSerializable

@AppFunctionSerializable
data class AutomationSummary(
    val id: String,
    val title: String,
    val type: String,
    val isEnabled: Boolean,
    val triggerOrStateDescription: String,
    val actionsCount: Int,
)
