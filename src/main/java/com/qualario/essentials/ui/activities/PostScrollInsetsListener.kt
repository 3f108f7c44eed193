/*
 * Keeps the window insets animation controller in a shared Compose state while the system reports
 * it ready. It clears the state again when the animation finishes or is cancelled.
 */
package com.qualario.essentials.ui.activities

import android.view.WindowInsetsAnimationControlListener
import android.view.WindowInsetsAnimationController
import androidx.compose.runtime.MutableState

internal class PostScrollInsetsListener(
        private val insetsAnimController: MutableState<WindowInsetsAnimationController?>
) : WindowInsetsAnimationControlListener {
    override fun onReady(controller: WindowInsetsAnimationController, types: Int) {
        insetsAnimController.value = controller
    }

    override fun onFinished(controller: WindowInsetsAnimationController) {
        insetsAnimController.value = null
    }

    /**
     * Here the controller may be null, but the state is cleared either way.
     */
    override fun onCancelled(controller: WindowInsetsAnimationController?) {
        insetsAnimController.value = null
    }
}
