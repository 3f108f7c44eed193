/*
 * Carries the host's theme and island geometry to a publisher as a flat Bundle. toBundle writes
 * every field under a private string key, and fromBundle reads them back under the same keys, so
 * these key constants are the format both sides must agree on. A missing key falls back to the
 * same default as the constructor, so a Bundle that sets fewer keys still decodes into a complete
 * HostInfo.
 */
package com.qualario.island.sdk

import android.os.Bundle

/**
 * Information about the host and the geometry of the island it renders, handed to a publisher
 * as a [Bundle].
 */
data class HostInfo(
    val hostPackage: String,
    val hostSchema: Int = 1,
    /** Host accent colour. */
    val accent: Int = 0xFFFFFFFF.toInt(),
    val darkTheme: Boolean = true,
    /** Window density. */
    val density: Float = 1f,
    /** Font scale. */
    val fontScale: Float = 1f,
    /** Notch (expanded) width, in px. */
    val expandedWidthPx: Int = 0,
    /** Notch horizontal padding, in px. */
    val expandedPaddingPx: Int = 0,
    /** Clearance to keep around the camera, in px. */
    val cameraClearancePx: Int = 0,
    /** Outset of the compact island, in px. */
    val outsetPx: Int = 0,
    /** Height of the compact pill only, in px. */
    val compactHeightPx: Int = 0,
    /** Width the compact island reserves for the camera slot, in px. */
    val cameraSlotWidthPx: Int = 0,
    /** Full compact-pill corner radius, in px. */
    val cornerPx: Int = 0,
    /** Whether the host is in power saving mode. */
    val powerSave: Boolean = false
) {
    /**
     * Every field is written, including zero geometry values, so passing the result through
     * fromBundle yields the same field values.
     */
    fun toBundle(): Bundle = Bundle().apply {
        putString(KEY_PACKAGE, hostPackage)
        putInt(KEY_SCHEMA, hostSchema)
        putInt(KEY_ACCENT, accent)
        putBoolean(KEY_DARK, darkTheme)
        putFloat(KEY_DENSITY, density)
        putFloat(KEY_FONT_SCALE, fontScale)
        putInt(KEY_WIDTH, expandedWidthPx)
        putInt(KEY_PADDING, expandedPaddingPx)
        putInt(KEY_CAMERA, cameraClearancePx)
        putInt(KEY_OUTSET, outsetPx)
        putInt(KEY_COMPACT_HEIGHT, compactHeightPx)
        putInt(KEY_CAMERA_SLOT, cameraSlotWidthPx)
        putInt(KEY_CORNER, cornerPx)
        putBoolean(KEY_POWER_SAVE, powerSave)
    }

    companion object {
        /**
         * Renaming any key stops fromBundle from finding values written under the old name, and it
         * then falls back to the defaults without any error.
         */
        private const val KEY_PACKAGE = "package"
        private const val KEY_SCHEMA = "schema"
        private const val KEY_ACCENT = "accent"
        private const val KEY_DARK = "dark"
        private const val KEY_DENSITY = "density"
        private const val KEY_FONT_SCALE = "font_scale"
        private const val KEY_WIDTH = "width"
        private const val KEY_PADDING = "padding"
        private const val KEY_CAMERA = "camera"
        private const val KEY_OUTSET = "outset"
        private const val KEY_COMPACT_HEIGHT = "compact_height"
        private const val KEY_CAMERA_SLOT = "camera_slot"
        private const val KEY_CORNER = "corner"
        private const val KEY_POWER_SAVE = "power_save"

        /**
         * A missing package key becomes an empty string rather than null; for example, a Bundle
         * holding only width 1080 decodes to hostSchema 1, accent 0xFFFFFFFF, dark theme, density
         * and font scale 1, expandedWidthPx 1080 and every other pixel field 0.
         */
        fun fromBundle(bundle: Bundle): HostInfo = HostInfo(
            hostPackage = bundle.getString(KEY_PACKAGE).orEmpty(),
            hostSchema = bundle.getInt(KEY_SCHEMA, 1),
            accent = bundle.getInt(KEY_ACCENT, 0xFFFFFFFF.toInt()),
            darkTheme = bundle.getBoolean(KEY_DARK, true),
            density = bundle.getFloat(KEY_DENSITY, 1f),
            fontScale = bundle.getFloat(KEY_FONT_SCALE, 1f),
            expandedWidthPx = bundle.getInt(KEY_WIDTH, 0),
            expandedPaddingPx = bundle.getInt(KEY_PADDING, 0),
            cameraClearancePx = bundle.getInt(KEY_CAMERA, 0),
            outsetPx = bundle.getInt(KEY_OUTSET, 0),
            compactHeightPx = bundle.getInt(KEY_COMPACT_HEIGHT, 0),
            cameraSlotWidthPx = bundle.getInt(KEY_CAMERA_SLOT, 0),
            cornerPx = bundle.getInt(KEY_CORNER, 0),
            powerSave = bundle.getBoolean(KEY_POWER_SAVE, false)
        )
    }
}
