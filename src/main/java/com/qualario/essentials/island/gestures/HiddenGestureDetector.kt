/*
 * Watches touches on the camera area while the island is hidden: a tap there, or a pull down
 * from it, calls onGesture (the coordinator shows its queue preview). Gestures closer together
 * than FEEDBACK_LINGER_MS count once, while the first one's feedback still shows.
 */
package com.qualario.essentials.island.gestures

import android.content.Context
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewConfiguration
import kotlin.math.abs

private const val FEEDBACK_LINGER_MS = 700L

class HiddenGestureDetector(context: Context, private val onGesture: () -> Unit) {
    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    private var downY = 0f
    private var fired = false
    private var lastFire = 0L

    /** Takes every touch on the area; true, since the area is the detector's alone. */
    fun onTouch(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downY = event.rawY
                fired = false
            }
            MotionEvent.ACTION_MOVE -> if (!fired && event.rawY - downY > slop * 2) fire()
            MotionEvent.ACTION_UP -> if (!fired && abs(event.rawY - downY) < slop) fire()
        }
        return true
    }

    private fun fire() {
        fired = true
        val now = SystemClock.uptimeMillis()
        if (lastFire != 0L && now - lastFire < FEEDBACK_LINGER_MS) return
        lastFire = now
        onGesture()
    }
}
