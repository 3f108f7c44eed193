/*
 * Switches each edge's back gesture scale between a remembered normal value and an override owned
 * by a foreground app or by automation, with all state kept in the store. applyOverride saves the
 * system scales before the first override, and restore writes them back. The owner is cleared only
 * when both edges take the write. While automation owns the override, app changes are ignored
 * until turnOn.
 */
package com.qualario.essentials.domain.controller

import com.qualario.essentials.domain.model.BackGestureAppConfig

class BackGestureController(private val store: BackGestureStore) {

    val overrideOwner: String?
        get() = store.overrideOwner

    /**
     * While an override is active, the system holds the override value, so the normal scale comes
     * from the restore slot instead.
     */
    fun defaultScale(left: Boolean): Float =
        if (overrideOwner != null) store.getRestoreScale(left) else store.readSystemScale(left)

    fun setDefaultScale(left: Boolean, scale: Float) {
        if (overrideOwner != null) {
            store.setRestoreScale(left, scale)
        } else {
            store.writeSystemScale(left, scale)
        }
    }

    fun applyOverride(owner: String, left: Float, right: Float) {
        val wasInactive = overrideOwner == null
        if (wasInactive) {
            // The scales are saved only on the first override, so switching from one app to
            // another keeps the true normal values rather than the previous app's scale.
            store.setRestoreScale(true, store.readSystemScale(true))
            store.setRestoreScale(false, store.readSystemScale(false))
        }
        store.overrideOwner = owner
        writeIfChanged(true, left)
        writeIfChanged(false, right)
    }

    fun restore() {
        if (overrideOwner == null) return
        val writtenLeft = writeIfChanged(true, store.getRestoreScale(true))
        val writtenRight = writeIfChanged(false, store.getRestoreScale(false))
        // If either write fails, the owner stays set, so a later restore call retries both edges.
        if (writtenLeft && writtenRight) {
            store.overrideOwner = null
        }
    }

    fun onAppChanged(packageName: String, configs: Map<String, BackGestureAppConfig>) {
        if (overrideOwner == AUTOMATION_OWNER) return // automation override has priority
        val config = configs[packageName]
        if (config != null) {
            applyOverride(packageName, config.leftScale, config.rightScale)
        } else if (overrideOwner != null) {
            restore()
        }
    }

    fun onAppRemoved(packageName: String) {
        if (overrideOwner == packageName) restore()
    }

    /**
     * Zero on both edges, tagged with the automation owner so only turnOn undoes it.
     */
    fun turnOff() = applyOverride(AUTOMATION_OWNER, 0f, 0f)

    fun turnOn() {
        if (overrideOwner == AUTOMATION_OWNER) restore()
    }

    private fun writeIfChanged(left: Boolean, scale: Float): Boolean {
        val current = store.readSystemScale(left)
        // The tolerance treats near-equal floats as already applied, so 1.0004 against 1.0 skips
        // the write and counts as success.
        if (kotlin.math.abs(current - scale) < 0.001f) return true
        return store.writeSystemScale(left, scale)
    }

    companion object {
        const val AUTOMATION_OWNER = "essentials:automation"
    }
}
