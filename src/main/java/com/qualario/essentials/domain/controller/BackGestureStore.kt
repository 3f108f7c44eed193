/*
 * Abstracts the persisted back gesture state: the live system scale of each edge, the saved normal
 * scales and the override owner that BackGestureController coordinates.
 */
package com.qualario.essentials.domain.controller

interface BackGestureStore {
    /** The system's current effective scale for this edge. */
    fun readSystemScale(left: Boolean): Float

    /** Writes the system's scale for this edge. Returns false if the write did not take. */
    fun writeSystemScale(left: Boolean, scale: Float): Boolean

    /** The remembered "normal" (non-overridden) scale for this edge, captured when an
     *  override first kicks in. */
    fun getRestoreScale(left: Boolean): Float
    /**
     * Holds the value that restore later writes back.
     */
    fun setRestoreScale(left: Boolean, scale: Float)

    /** Current override owner. Null = no active override. */
    var overrideOwner: String?
}
