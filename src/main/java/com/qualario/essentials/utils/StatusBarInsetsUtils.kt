/*
 * Hides the status bar's insets for the island, which then stands in for the status bar, and gives
 * them back. It works through the privileged shell with a fabricated resource overlay (Android 12
 * and later): an overlay on the framework that sets the status bar's height to zero, made with
 * `cmd overlay fabricate` and switched on or off with `cmd overlay enable|disable`. A display
 * cutout still keeps its own inset. Without the shell nothing happens.
 */
package com.qualario.essentials.utils

import android.content.Context

object StatusBarInsetsUtils {
    private const val OVERLAY_NAME = "essentials_hide_status_bar"

    /** The framework dimension the overlay sets to 0 px (type 0x05 is a dimension). */
    private const val RESOURCE = "android:dimen/status_bar_height_portrait 0x05 0x0"

    /**
     * Hides the status bar's insets when [enabled], gives them back otherwise. Runs shell commands
     * and waits for them, so it belongs off the main thread. The overlay is made on first use; its
     * name carries the owner the system gives it (`com.android.shell:` under Shizuku), so it is
     * looked up in `cmd overlay list` rather than assumed.
     */
    fun apply(context: Context, enabled: Boolean) {
        if (!ShellUtils.hasPermission(context)) return
        var overlay = findOverlay(context)
        if (overlay == null && enabled) {
            ShellUtils.runCommand(
                context,
                "cmd overlay fabricate --user current --target android --name $OVERLAY_NAME $RESOURCE"
            )
            overlay = findOverlay(context)
        }
        overlay ?: return
        ShellUtils.runCommand(context, "cmd overlay ${if (enabled) "enable" else "disable"} --user current $overlay")
    }

    /** The full name of the app's overlay in `cmd overlay list` (`[x] owner:name`), or null. */
    private fun findOverlay(context: Context): String? =
        ShellUtils.runCommandWithOutput(context, "cmd overlay list --user current android")
            ?.lineSequence()
            ?.map { it.trim().substringAfter("] ", "") }
            ?.firstOrNull { it.endsWith(":$OVERLAY_NAME") }
}
