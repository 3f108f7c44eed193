/*
 * The steps of the onboarding flow, whose ordinals follow this declaration order.
 */
package com.qualario.essentials.ui.composables

enum class OnboardingStep {
    WELCOME,
    ACKNOWLEDGEMENT,
    PREFERENCES,
    FEATURE_INTRODUCTION,
    WHATS_NEW
}
