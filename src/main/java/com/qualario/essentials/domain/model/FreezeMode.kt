/*
 * How the app freezes an app: FREEZE disables it for the user (it leaves the launcher until it is
 * enabled again), SUSPEND suspends it (its icon stays, greyed, and it cannot be opened).
 */
package com.qualario.essentials.domain.model

enum class FreezeMode {
    FREEZE,
    SUSPEND
}
