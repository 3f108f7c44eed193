/*
 * Manages the app's launcher icon and builds the icons shown in the island. setAppIcon switches
 * between activity aliases through PackageManager. islandAppIcon reads the themed-icons setting,
 * picks a source icon and passes it to themed. themed draws either a white monochrome glyph
 * cropped to the adaptive-icon zone or a greyscale render from duotone. Each produced bitmap is
 * stored in a weak map with its render mode, so callers can later ask themedMode which kind of
 * bitmap they hold.
 */
package com.qualario.essentials.utils

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import com.qualario.essentials.MainActivity
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.domain.model.AppIcon
import java.util.Collections
import java.util.WeakHashMap

/**
 * Helpers for the app's launcher icon and for themed app icons shown in the island.
 */
object AppIconUtil {
    /**
     * Launch intent for this package, falling back to [MainActivity] when the
     * package has none.
     */
    fun mainIntent(context: Context): Intent =
        context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: Intent(context, MainActivity::class.java)

    /**
     * Switches the app to [targetIcon] by enabling its alias and disabling the
     * rest. Never force-stops the app.
     */
    fun setAppIcon(context: Context, targetIcon: AppIcon) {
        val packageManager = context.packageManager

        // The target is enabled before any other alias is disabled, so at least one alias stays
        // enabled at every step.
        val targetComponent = ComponentName(context.packageName, targetIcon.aliasName)
        packageManager.setComponentEnabledSetting(
            targetComponent,
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP,
        )

        // Afterwards only the target alias among AppIcon.entries is enabled, even if another alias
        // was enabled before.
        AppIcon.entries.forEach { icon ->
            if (icon != targetIcon) {
                val component = ComponentName(context.packageName, icon.aliasName)
                packageManager.setComponentEnabledSetting(
                    component,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP,
                )
            }
        }
    }

    /** How a themed island glyph was produced (see [islandAppIcon]). */
    enum class ThemedMode { MONO, DUO }

    /** Outer dimension of an adaptive icon, in dp. */
    private const val ADAPTIVE_SIZE = 108

    /** Safe zone the system keeps every adaptive-icon mask within, in dp. */
    private const val SAFE_ZONE_START = 21
    private const val SAFE_ZONE_END = 87

    /** How each drawable this object produced was rendered, keyed by its bitmap. */
    private val themedModes: MutableMap<Bitmap, ThemedMode> =
        Collections.synchronizedMap(WeakHashMap())

    /**
     * Drawable to show in the island for [packageName].
     * Returns the colourful application icon by default; when the
     * "island_themed_app_icons" setting is on (API 33+), returns a themed
     * glyph — a white monochrome glyph when an adaptive icon is available,
     * or a desaturated "duotone" render of the colourful icon otherwise.
     */
    fun islandAppIcon(context: Context, packageName: String): Drawable {
        val pm = context.packageManager
        // An unknown package makes getApplicationIcon throw, and this method does not catch it.
        val colourful = pm.getApplicationIcon(packageName)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return colourful

        val enabled = SettingsRepository(context).getBoolean("island_themed_app_icons", false)
        if (!enabled) return colourful

        // The monochrome layer may only be declared on a launcher activity's
        // icon, so look at every LAUNCHER activity's icon after the
        // application icon.
        val launcherIntent = Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(packageName)
        // A failed query gives an empty list, and an activity whose icon fails to load is skipped,
        // so candidates always hold at least the application icon.
        val activityIcons = try {
            pm.queryIntentActivities(launcherIntent, 0).mapNotNull { ri ->
                runCatching { ri.loadIcon(pm) }.getOrNull()
            }
        } catch (_: Exception) {
            emptyList()
        }
        val candidates = listOf(colourful) + activityIcons
        // The application icon is checked first. When no candidate has a monochrome layer, the
        // colourful icon still goes to themed, which may use its foreground or fall back to
        // duotone.
        val source = candidates.firstOrNull { (it as? AdaptiveIconDrawable)?.monochrome != null }
            ?: colourful

        // themed returns null only below API 33, which was already excluded above, so the fallback
        // is not expected to be used here.
        return themed(context, source) ?: colourful
    }

    /** How [bitmap] was rendered, or null when it was not produced here. */
    fun themedMode(bitmap: Bitmap): ThemedMode? = themedModes[bitmap]

    /**
     * Themed render of [icon], or null below API 33.
     */
    private fun themed(context: Context, icon: Drawable): Drawable? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return null
        val adaptive = icon as? AdaptiveIconDrawable
        // Prefer the monochrome layer, then the foreground layer; icons that
        // are not adaptive fall back to the duotone render.
        val source = adaptive?.monochrome ?: adaptive?.foreground
        if (source != null) {
            // Mutating first keeps the white tint from changing drawables that share this layer's
            // state.
            source.mutate()?.let { glyph ->
                glyph.setTint(Color.WHITE)
                // The size is 4 × ADAPTIVE_SIZE, so the crop arithmetic below divides exactly.
                val canvasSize = 432
                val full = Bitmap.createBitmap(canvasSize, canvasSize, Bitmap.Config.ARGB_8888)
                glyph.setBounds(0, 0, canvasSize, canvasSize)
                glyph.draw(Canvas(full))
                // Crop to the adaptive-icon safe zone.
                val start = canvasSize * SAFE_ZONE_START / ADAPTIVE_SIZE
                val side = canvasSize * (SAFE_ZONE_END - SAFE_ZONE_START) /
                    ADAPTIVE_SIZE
                val cropped = Bitmap.createBitmap(full, start, start, side, side)
                themedModes[cropped] = ThemedMode.MONO
                return BitmapDrawable(context.resources, cropped)
            }
        }
        return duotone(context, icon)
    }

    /**
     * Luminance-preserving desaturation (Rec.709 weights) of [icon], keeping
     * its alpha.
     */
    private fun duotone(context: Context, icon: Drawable): Drawable {
        val matrix = ColorMatrix(
            floatArrayOf(
                0.213f, 0.715f, 0.072f, 0f, 0f,
                0.213f, 0.715f, 0.072f, 0f, 0f,
                0.213f, 0.715f, 0.072f, 0f, 0f,
                0f, 0f, 0f, 1f, 0f,
            ),
        )
        // The size is 2 × ADAPTIVE_SIZE.
        val size = 216
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        // The filter goes on a fresh copy made from constantState when there is one, so the
        // caller's icon keeps its colours. Without a copy, the icon itself is mutated and
        // filtered.
        val colour = icon.constantState?.newDrawable()?.mutate() ?: icon.mutate()
        colour.colorFilter = ColorMatrixColorFilter(matrix)
        colour.setBounds(0, 0, size, size)
        colour.draw(Canvas(bitmap))
        themedModes[bitmap] = ThemedMode.DUO
        return BitmapDrawable(context.resources, bitmap)
    }
}
