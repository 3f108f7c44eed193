/*
 * Where the camera circle is, in screen pixels: its centre, radius and the gap kept around it,
 * the screen's size, the side it sits on, the extra width of the expanded island, and whether the
 * values came from a measured display cutout.
 */
package com.qualario.essentials.island.state

data class CameraGeometry(
    val centerX: Float,
    val centerY: Float,
    val radius: Float,
    val gap: Float,
    val screenWidth: Int,
    val screenHeight: Int,
    val anchor: CameraAnchor,
    val baseExpandedWidth: Float,
    val hasMeasuredCutout: Boolean = true
)
