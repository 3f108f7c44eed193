/*
 * The memory a STATE module keeps: its automations and, for each, whether its condition held at
 * the last look. update seeds automations it hasn't seen with their current condition without
 * running anything, so a state that already holds when its automation is saved (or the process
 * starts) waits for the next change. transitions looks again and answers the entry actions of each
 * automation whose condition began to hold and the exit actions of each whose condition ended.
 * Both are synchronized, since modules look from broadcasts, alarms and observers alike.
 */
package com.qualario.essentials.services.automation.modules

import com.qualario.essentials.domain.diy.Action
import com.qualario.essentials.domain.diy.Automation

class StateTracker {
    private var automations: List<Automation> = emptyList()
    private val holding = HashMap<String, Boolean>()

    /** The module's current automations. */
    val tracked: List<Automation>
        @Synchronized get() = automations

    @Synchronized
    fun update(automations: List<Automation>, holds: (Automation) -> Boolean) {
        this.automations = automations
        holding.keys.retainAll(automations.map { it.id }.toSet())
        automations.forEach { holding.getOrPut(it.id) { holds(it) } }
    }

    /** The action lists to run now, in automation order. */
    @Synchronized
    fun transitions(holds: (Automation) -> Boolean): List<List<Action>> = automations.mapNotNull { automation ->
        val now = holds(automation)
        if (holding[automation.id] == now) return@mapNotNull null
        holding[automation.id] = now
        if (now) automation.entryActionList else automation.exitActionList
    }

    @Synchronized
    fun clear() {
        automations = emptyList()
        holding.clear()
    }
}
