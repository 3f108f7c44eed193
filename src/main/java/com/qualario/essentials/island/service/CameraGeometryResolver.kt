/*
 * Turns screen size, display cutout data and user settings into one CameraGeometry that says where
 * the camera circle sits. resolve measures the full display first. It then either takes the centre
 * and size of a reported cutout rectangle or derives a position from the stored percentage
 * offsets. Both paths use anchorFor to map the stored position string onto a CameraAnchor. Nothing
 * is cached, so every call reads settings and window metrics afresh.
 */
package com.qualario.essentials.island.service

import android.content.Context
import android.content.res.Configuration
import android.graphics.Point
import android.graphics.Rect
import android.os.Build
import android.view.WindowManager
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.island.state.CameraAnchor
import com.qualario.essentials.island.state.CameraGeometry
import kotlin.math.min

/**
 * Resolves the camera cutout geometry used to place the island, either from the detected
 * display cutout or from the manual offsets stored in {@link SettingsRepository}.
 */
object CameraGeometryResolver {

    /**
     * Computes camera geometry for the current screen. In landscape with keep-on-landscape
     * enabled the manual top spacing is used; otherwise the display cutout is auto-detected
     * when enabled, falling back to the user's offsets.
     */
    fun resolve(
        context: Context,
        wm: WindowManager,
        settings: SettingsRepository
    ): CameraGeometry {
        val density = context.resources.displayMetrics.density

        // This is the full display size in pixels, not the app window. API 30 and later read it
        // from the maximum window metrics, and older versions from the display's real size.
        val screenWidth: Int
        val screenHeight: Int
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val metrics = wm.maximumWindowMetrics
            val bounds = metrics.bounds
            screenWidth = bounds.width()
            screenHeight = bounds.height()
        } else {
            @Suppress("DEPRECATION")
            val point = Point()
            @Suppress("DEPRECATION")
            wm.defaultDisplay.getRealSize(point)
            screenWidth = point.x
            screenHeight = point.y
        }

        val cameraScale = settings.islandCameraSize
        // The stored gap is scaled by density, so a gap of 4 at density 2.75 gives a padding of
        // 11f pixels.
        val cutoutPadding = settings.islandCutoutGap * density
        val baseExpandedWidth = 6f * density

        val targetIsLandscape =
            context.resources.configuration.orientation ==
                    Configuration.ORIENTATION_LANDSCAPE
        val manualForLandscape =
            settings.isIslandKeepOnLandscapeEnabled && targetIsLandscape

        // Auto-detection is skipped in manual landscape mode and below API 30. If reading the
        // insets throws, the cutout becomes null and the code falls through to the offset path.
        if (!manualForLandscape && settings.isIslandAutoDetectEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val cutout = try {
                wm.maximumWindowMetrics.windowInsets.displayCutout
            } catch (_: Exception) {
                null
            }
            // Prefer the cutout touching the top edge, otherwise take the first one.
            val cutoutRect = cutout?.boundingRects?.let { rects ->
                rects.firstOrNull { it.top == 0 } ?: rects.firstOrNull()
            }
            if (cutoutRect != null) {
                // The shorter side of the cutout rectangle is taken as its diameter, so a 90x80
                // rect gives a radius of 40. That radius is raised to at least 12dp before
                // cameraScale is applied.
                val rawHeight = min(cutoutRect.width(), cutoutRect.height()).toFloat()
                val radius = (rawHeight / 2f).coerceAtLeast(12f * density)
                return CameraGeometry(
                    centerX = cutoutRect.exactCenterX(),
                    centerY = cutoutRect.exactCenterY(),
                    radius = radius * cameraScale,
                    gap = cutoutPadding,
                    screenWidth = screenWidth,
                    screenHeight = screenHeight,
                    anchor = anchorFor(settings),
                    baseExpandedWidth = baseExpandedWidth
                )
            }
        }

        val offsetX = settings.islandCameraOffsetX
        val offsetY = settings.islandCameraOffsetY
        // The offsets are percentages of the screen size, so offsetX 50 on a 1080px width puts
        // centerX at 540.
        val centerX = (offsetX / 100f) * screenWidth
        val radius = 16f * density * cameraScale
        val centerY = when {
            manualForLandscape -> {
                // In manual landscape mode the circle hangs below the top spacing. At density 3
                // with spacing 8 and scale 1, centerY is 24 + 18 + 48 = 90px.
                val topSpacingPx =
                    settings.islandLandscapeTopSpacing * density
                topSpacingPx + baseExpandedWidth + radius
            }
            else -> (offsetY / 100f) * screenHeight
        }

        // hasMeasuredCutout is false only in manual landscape mode, even though this path never
        // read a cutout.
        return CameraGeometry(
            centerX = centerX,
            centerY = centerY,
            radius = radius,
            gap = cutoutPadding,
            screenWidth = screenWidth,
            screenHeight = screenHeight,
            anchor = anchorFor(settings),
            baseExpandedWidth = baseExpandedWidth,
            hasMeasuredCutout = !manualForLandscape
        )
    }

    /**
     * Any value other than "left" or "right" anchors the island at the centre.
     */
    private fun anchorFor(settings: SettingsRepository): CameraAnchor =
        when (settings.islandCameraPosition) {
            "left" -> CameraAnchor.Start
            "right" -> CameraAnchor.End
            else -> CameraAnchor.Center
        }
}
