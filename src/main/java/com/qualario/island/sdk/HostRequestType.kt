/*
 * Holds the shared string constants for host requests: action names first, then the argument keys
 * carrying their parameters, with ARG_ACTIVE placed among the actions.
 */
package com.qualario.island.sdk

/** Defined action names a publisher can ask the host for. */
object HostRequestType {
    const val OPEN_APP = "open_app"
    const val DISMISS = "dismiss"
    const val EXPAND = "expand"
    const val COLLAPSE = "collapse"
    const val PEEK = "peek"
    const val RESIZE = "resize"
    const val TEXT_INPUT = "text_input"
    const val KEEP_ALIVE = "keep_alive"
    const val ARG_ACTIVE = "active"

    // Request argument keys.
    const val ARG_HEIGHT_PX = "height_px"
    const val ARG_TARGET = "target"
    const val ARG_STICKY = "sticky"
    const val ARG_DURATION_MS = "duration_ms"
}
