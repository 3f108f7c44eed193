/*
 * Adapts a gesture detector into a function of a motion event, passing each event to the
 * detector's onTouch.
 */
package com.qualario.essentials.island.service

import android.view.MotionEvent
import com.qualario.essentials.island.gestures.HiddenGestureDetector
import kotlin.jvm.internal.FunctionReferenceImpl

private class HiddenGestureTouchReference(detector: HiddenGestureDetector) :
    FunctionReferenceImpl(1, detector, HiddenGestureDetector::class.java, "onTouch", "onTouch(Landroid/view/MotionEvent;)Z", 0),
    (MotionEvent) -> Boolean {
    override fun invoke(event: MotionEvent): Boolean {
        // The detector's Boolean answer is returned unchanged to the caller.
        return (receiver as HiddenGestureDetector).onTouch(event)
    }
}
