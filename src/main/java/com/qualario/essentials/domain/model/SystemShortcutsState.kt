/*
 * Whether the system shows its own lock screen shortcuts. PRESENT blocks turning on the app's lock
 * screen shortcuts (unless they are already on); UNKNOWN means no check has found them.
 */
package com.qualario.essentials.domain.model

enum class SystemShortcutsState {
    PRESENT,
    UNKNOWN
}
