/*
 * Per-app haptic setting with three levels: off, on and stronger.
 */
package com.qualario.essentials.utils

/**
 * Per-app haptic feedback mode.
 */
enum class AppHapticMode {
    DISABLED,
    ENABLED,
    STRONGER;
}
