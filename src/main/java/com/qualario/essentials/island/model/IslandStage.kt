/*
 * The island's stages, from gone to fully open. rank orders them, so a caller can ask whether one
 * stage is at least as open as another.
 */
package com.qualario.essentials.island.model

enum class IslandStage(val rank: Int) {
    /** Nothing is shown. */
    Hidden(0),
    /** The cells around the camera. */
    Compact(1),
    /** One line of text around the camera (a peek). */
    Line(2),
    /** The focused item's card. */
    Expanded(3)
}
