/*
 * A coroutine context whose motion duration scale is 1, so an animation run in it lasts its real
 * duration whatever the system's animation scale is (the gate's hold must take the set delay).
 */
package com.qualario.essentials.ui.features.consciousgate

import androidx.compose.ui.MotionDurationScale
import kotlin.coroutines.CoroutineContext

internal val unscaledMotion: CoroutineContext = object : MotionDurationScale {
    override val scaleFactor: Float = 1f
}
