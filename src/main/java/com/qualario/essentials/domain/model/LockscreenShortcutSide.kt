/*
 * Defines the two lockscreen shortcut sides, each carrying its own key string.
 */
package com.qualario.essentials.domain.model

/**
 * Which side of the lockscreen a Lockscreen Shortcut cell belongs to.
 */
enum class LockscreenShortcutSide(val prefKey: String) {
    LEFT("lockscreen_shortcut_left_actions"),
    RIGHT("lockscreen_shortcut_right_actions")
}
