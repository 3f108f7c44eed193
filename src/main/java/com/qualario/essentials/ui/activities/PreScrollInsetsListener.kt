/*
 * Publishes the insets animation controller through a Compose state once the system hands it over.
 * It resets the state to null when the animation ends or is cancelled.
 */
package com.qualario.essentials.ui.activities

import android.view.WindowInsetsAnimationControlListener
import android.view.WindowInsetsAnimationController
import androidx.compose.runtime.MutableState

internal class PreScrollInsetsListener(
        private val insetsAnimController: MutableState<WindowInsetsAnimationController?>
) : WindowInsetsAnimationControlListener {
    /**
     * The state holds a controller only between onReady and onFinished or onCancelled.
     */
    override fun onReady(controller: WindowInsetsAnimationController, types: Int) {
        insetsAnimController.value = controller
    }

    override fun onFinished(controller: WindowInsetsAnimationController) {
        insetsAnimController.value = null
    }

    override fun onCancelled(controller: WindowInsetsAnimationController?) {
        insetsAnimController.value = null
    }
}
