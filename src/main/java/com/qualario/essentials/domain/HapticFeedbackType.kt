/*
 * The haptic feedback a DIY action can play along with its effect. Stored by name in the saved
 * automations (Gson), so a constant keeps its name once written.
 */
package com.qualario.essentials.domain

enum class HapticFeedbackType {
    /** No feedback: the action runs silently. */
    NONE
}
