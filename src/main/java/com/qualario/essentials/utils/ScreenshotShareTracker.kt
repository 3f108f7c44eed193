/*
 * The caller calls onShareTapped, then reports each foreground package, and onForegroundPackage
 * moves the stage forward one step at a time. The timeout applies only before the target app is
 * reached; once there, the flow waits as long as needed and even survives the screen turning off.
 * Every abandon, timeout and completion goes through reset.
 */
package com.qualario.essentials.utils

/**
 * State machine that follows a "share screenshot" flow from observed foreground packages:
 * share tapped → the system share sheet opens → a target app is picked → the user leaves the
 * target app, which completes the flow.
 */
class ScreenshotShareTracker(
    private val shareSheetPackage: String,
    private val imageEditorPackage: String,
    private val timeoutMs: Long = SHARE_TIMEOUT_MS
) {
    enum class Stage { SHARE_TAPPED, CHOOSER_OPEN, IN_TARGET }

    /**
     * null means idle, and while idle every foreground package is ignored.
     */
    var stage: Stage? = null
        private set
    /**
     * Only onShareTapped sets this; reset leaves it unchanged.
     */
    var sharedAt: Long = 0L
        private set

    private var originPackage: String? = null
    private var targetPackage: String? = null

    /** The user tapped the share button while looking at [foregroundPackage]. */
    fun onShareTapped(now: Long, foregroundPackage: String?) {
        stage = Stage.SHARE_TAPPED
        sharedAt = now
        originPackage = foregroundPackage
        targetPackage = null
    }

    /**
     * Feed every observed foreground package. Returns true when the user leaves the target app
     * that the screenshot was shared to.
     */
    fun onForegroundPackage(packageName: String, now: Long): Boolean {
        val current = stage ?: return false
        // Example: tapped at 1000 with the default 30000 ms timeout, an event at 31001 clears the
        // state.
        if (current != Stage.IN_TARGET && now - sharedAt > timeoutMs) {
            // A pick landing after the window closes doesn't count as a share — clear, don't fail.
            reset()
            return false
        }
        when (current) {
            Stage.SHARE_TAPPED -> {
                // Other packages seen before the share sheet opens are ignored, and the flow keeps
                // waiting.
                if (packageName == shareSheetPackage) stage = Stage.CHOOSER_OPEN
            }
            Stage.CHOOSER_OPEN -> {
                if (packageName != shareSheetPackage) {
                    if (packageName == originPackage || packageName == imageEditorPackage) {
                        // Back at the origin or the editor: the share was abandoned.
                        reset()
                    } else {
                        targetPackage = packageName
                        stage = Stage.IN_TARGET
                    }
                }
            }
            Stage.IN_TARGET -> {
                // Repeated events for the target app change nothing; only a different package
                // completes the share.
                if (packageName != targetPackage) {
                    // Left the target app: the share is complete.
                    reset()
                    return true
                }
            }
        }
        return false
    }

    /** Screen turned off. Keeps a share that reached its target app, otherwise clears the state. */
    fun onScreenOff() {
        if (stage != Stage.IN_TARGET) {
            reset()
        }
    }

    fun reset() {
        stage = null
        originPackage = null
        targetPackage = null
    }

    companion object {
        /** Time allowed to reach a target app after tapping share. */
        const val SHARE_TIMEOUT_MS = 30_000L
    }
}
