/*
 * Flips the torch once: the first torch-mode report unregisters this callback, then sets that
 * camera's torch to the opposite of the reported state.
 */
package com.qualario.essentials.services.automation.executors

import android.hardware.camera2.CameraManager

class TorchModeCallback(private val camManager: CameraManager) : CameraManager.TorchCallback() {
    override fun onTorchModeChanged(cameraId: String, enabled: Boolean) {
        super.onTorchModeChanged(cameraId, enabled)
        camManager.unregisterTorchCallback(this)
        try {
            camManager.setTorchMode(cameraId, !enabled)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
