/*
 * Listens for the splash exit animation and, only when it ends, removes the splash view and
 * switches the activity to edge-to-edge; start, cancel and repeat are ignored.
 */
package com.qualario.essentials

import android.animation.Animator
import androidx.activity.enableEdgeToEdge
import androidx.core.splashscreen.SplashScreenViewProvider

internal class SplashEndListener(
    private val splashScreenViewProvider: SplashScreenViewProvider,
    private val activity: MainActivity
) : Animator.AnimatorListener {
    override fun onAnimationStart(animation: Animator) {}

    override fun onAnimationEnd(animation: Animator) {
        splashScreenViewProvider.remove()
        activity.enableEdgeToEdge()
    }

    override fun onAnimationCancel(animation: Animator) {}

    override fun onAnimationRepeat(animation: Animator) {}
}
