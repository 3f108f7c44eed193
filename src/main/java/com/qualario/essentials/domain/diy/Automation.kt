/*
 * One user automation as DIYRepository stores it. Its type says which fields apply: TRIGGER uses
 * trigger and actionList; STATE uses state with entryActionList and exitActionList; APP uses
 * selectedApps with the entry and exit lists (run when one of the apps comes to the front and
 * leaves it); the shortcut types and PIXEL_SEARCHBAR run actionList when their shortcut, gesture or
 * the search bar widget is used. A disabled automation is kept but never run.
 */
package com.qualario.essentials.domain.diy

import java.util.UUID

data class Automation(
    val id: String = UUID.randomUUID().toString(),
    val type: Type = Type.TRIGGER,
    val isEnabled: Boolean = true,
    val trigger: Trigger? = null,
    val state: State? = null,
    val actionList: List<Action> = emptyList(),
    val entryActionList: List<Action> = emptyList(),
    val exitActionList: List<Action> = emptyList(),
    val selectedApps: List<String> = emptyList()
) {
    enum class Type {
        TRIGGER,
        STATE,
        APP,
        ACTION_SHORTCUT,
        ACCESSIBILITY_SHORTCUT,
        ACCESSIBILITY_SHORTCUT_1,
        ACCESSIBILITY_SHORTCUT_2,
        ACCESSIBILITY_SHORTCUT_3,
        PIXEL_SEARCHBAR
    }
}
