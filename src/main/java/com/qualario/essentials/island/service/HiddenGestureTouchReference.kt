/*
 * Adapts a gesture detector into a function of a motion event, passing each event to the
 * detector's onTouch.
 */
package com.qualario.essentials.island.service

import android.view.MotionEvent
import com.qualario.essentials.island.gestures.HiddenGestureDetector

internal class HiddenGestureTouchReference(private val detector: HiddenGestureDetector) : (MotionEvent) -> Boolean {
    override fun invoke(event: MotionEvent): Boolean {
        // The detector's Boolean answer is returned unchanged to the caller.
        return detector.onTouch(event)
    }
}
