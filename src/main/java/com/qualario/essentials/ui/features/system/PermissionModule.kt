/*
 * Closed set of system feature modules, with NONE standing for no module selected.
 */
package com.qualario.essentials.ui.features.system

enum class PermissionModule {
    HIDE_GESTURE_BAR,
    SHOW_ON_LAUNCHER,
    CIRCLE_TO_SEARCH,
    DISABLE_ROTATION_SUGGESTION, PIXEL_SEARCHBAR, PREFER_GPU_COMPOSING,
    ALLOW_OVERLAYS_IN_SETTINGS,
    TRANSPARENT_NAVIGATION_BAR,
    SPLIT_SCREEN_GESTURE,
    NONE
}
