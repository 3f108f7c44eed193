/*
 * Draws the battery rings of the Batteries widget and its preview as bitmaps. A ring is an arc
 * that starts at twelve o'clock and runs clockwise for the battery level, with the rest of the
 * circle as a fainter track. When something sits at the top of the ring (a status badge or the
 * level as a number) the ring leaves a gap there, and both arcs share the circle outside it. The
 * widget draws its layers white and tints them (Glance images take a colour filter); the preview
 * draws one finished bitmap in the given colours. Every call draws afresh; nothing is cached.
 */
package com.qualario.essentials.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import kotlin.math.asin
import kotlin.math.min

object BatteryRingDrawer {
    /** Stroke of the ring, as a share of the bitmap's smaller side. */
    private const val STROKE = 0.08f
    /** Diameter of a status badge at the top, as a share of the ring's size (as the widget sizes it). */
    private const val BADGE = 0.28f
    /** Height of the level's text, as a share of the ring's size. */
    private const val TEXT = 0.2f
    /** Degrees of clear ring on each side of whatever sits in the gap. */
    private const val GAP_MARGIN = 8f

    /**
     * The overlay that shows the level at the top of a ring: [content] holds the number (and the
     * bolt or shield when one is given), [chip] a rounded backing behind it when the ring is in
     * its charging style. Both are white, [widthPx] by [heightPx], for tinting.
     */
    class PercentLayers(val widthPx: Int, val heightPx: Int, val chip: Bitmap?, val content: Bitmap)

    /** Degrees the top gap needs for the level's [text] on a ring of [ringPx] (with its icon when [colorize]). */
    fun percentGapDegrees(context: Context, ringPx: Int, text: String, colorize: Boolean): Float {
        val (w, _) = labelSize(ringPx, text, colorize)
        return gapFor(ringPx, ringPx, w.toFloat())
    }

    /** The arc for [level] in [color], leaving the top gap when [hasStatus] ([gapDegrees] when given). */
    fun drawProgressArc(level: Int, color: Int, hasStatus: Boolean, width: Int, height: Int, gapDegrees: Float?): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val (start, sweep) = progressSweep(level, gap(width, height, hasStatus, gapDegrees))
        if (sweep > 0f) Canvas(bitmap).drawArc(ringRect(width, height), start, sweep, false, ringPaint(width, height, color))
        return bitmap
    }

    /** The rest of the circle after [level]'s arc, in [color]; it never covers the progress arc. */
    fun drawTrackArc(level: Int, color: Int, hasStatus: Boolean, width: Int, height: Int, gapDegrees: Float?): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val gap = gap(width, height, hasStatus, gapDegrees)
        val (start, sweep) = progressSweep(level, gap)
        val rest = 360f - gap - sweep
        if (rest > 0f) Canvas(bitmap).drawArc(ringRect(width, height), start + sweep, rest, false, ringPaint(width, height, color))
        return bitmap
    }

    /** The level's number at the top of a ring of [ringPx], with [statusIcon] before it on a chip when given. */
    fun drawPercentLayers(context: Context, ringPx: Int, text: String, statusIcon: Drawable?): PercentLayers {
        val (w, h) = labelSize(ringPx, text, statusIcon != null)
        val content = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        drawLabel(Canvas(content), w, h, text, statusIcon, android.graphics.Color.WHITE)
        val chip = statusIcon?.let {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { b ->
                Canvas(b).drawRoundRect(RectF(0f, 0f, w.toFloat(), h.toFloat()), h / 2f, h / 2f, fill(android.graphics.Color.WHITE))
            }
        }
        return PercentLayers(w, h, chip, content)
    }

    /**
     * One finished ring for the preview: a disc in [containerColor], the track in
     * [backgroundColor], the level's arc in [color] and [centerIcon] in [textColor]. At the top
     * either [displayText] (on a chip in [color] with [batteryIcon] when that is given) or the
     * round [statusIcon] badge in [color].
     */
    fun drawBatteryWidget(
        context: Context,
        level: Int,
        color: Int,
        backgroundColor: Int,
        textColor: Int,
        containerColor: Int,
        centerIcon: Drawable?,
        statusIcon: Drawable?,
        width: Int,
        height: Int,
        displayText: String?,
        batteryIcon: Drawable?
    ): Bitmap {
        val size = min(width, height).toFloat()
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawCircle(width / 2f, height / 2f, size * 0.4f, fill(containerColor))
        val hasStatus = displayText != null || statusIcon != null
        val gap = displayText?.let { percentGapDegrees(context, size.toInt(), it, batteryIcon != null) }
        canvas.drawBitmap(drawTrackArc(level, backgroundColor, hasStatus, width, height, gap), 0f, 0f, null)
        canvas.drawBitmap(drawProgressArc(level, color, hasStatus, width, height, gap), 0f, 0f, null)
        centerIcon?.let { drawIcon(canvas, it, size * 0.28f, width / 2f, height / 2f, textColor) }
        if (displayText != null) {
            val (w, h) = labelSize(size.toInt(), displayText, batteryIcon != null)
            canvas.save()
            canvas.translate((width - w) / 2f, (height - size) / 2f + size * 0.16f - h / 2f)
            if (batteryIcon != null) {
                canvas.drawRoundRect(RectF(0f, 0f, w.toFloat(), h.toFloat()), h / 2f, h / 2f, fill(color))
            }
            drawLabel(canvas, w, h, displayText, batteryIcon, if (batteryIcon != null) containerColor else textColor)
            canvas.restore()
        } else if (statusIcon != null) {
            val badge = size * BADGE
            val cy = (height - size) / 2f + badge / 2f
            canvas.drawCircle(width / 2f, cy, badge / 2f, fill(color))
            drawIcon(canvas, statusIcon, badge * 0.62f, width / 2f, cy, containerColor)
        }
        return bitmap
    }

    /** Start angle (twelve o'clock is -90°) and sweep of [level]'s arc on a ring with a [gap] at the top. */
    private fun progressSweep(level: Int, gap: Float): Pair<Float, Float> =
        (-90f + gap / 2f) to (360f - gap) * level.coerceIn(0, 100) / 100f

    private fun gap(width: Int, height: Int, hasStatus: Boolean, gapDegrees: Float?): Float = when {
        gapDegrees != null -> gapDegrees
        hasStatus -> gapFor(width, height, min(width, height) * BADGE)
        else -> 0f
    }

    /** Degrees of ring that a shape [chord] pixels wide covers at the top, plus the margins. */
    private fun gapFor(width: Int, height: Int, chord: Float): Float {
        val r = ringRect(width, height).width() / 2f
        val half = (chord / 2f / r).coerceAtMost(1f)
        return (Math.toDegrees(2.0 * asin(half.toDouble())).toFloat() + 2 * GAP_MARGIN).coerceAtMost(180f)
    }

    private fun ringRect(width: Int, height: Int): RectF {
        val size = min(width, height).toFloat()
        val inset = size * STROKE / 2f + size * 0.02f
        val left = (width - size) / 2f + inset
        val top = (height - size) / 2f + inset
        return RectF(left, top, left + size - 2 * inset, top + size - 2 * inset)
    }

    private fun ringPaint(width: Int, height: Int, color: Int) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = min(width, height) * STROKE
        strokeCap = Paint.Cap.ROUND
        this.color = color
    }

    private fun fill(color: Int) = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }

    private fun textPaint(ringPx: Int, color: Int) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = ringPx * TEXT
        typeface = Typeface.DEFAULT_BOLD
        this.color = color
    }

    /** Width and height of the label: the text, plus an icon as tall as the text when [withIcon]. */
    private fun labelSize(ringPx: Int, text: String, withIcon: Boolean): Pair<Int, Int> {
        val paint = textPaint(ringPx, 0)
        val h = (paint.textSize * 1.3f).toInt().coerceAtLeast(1)
        val icon = if (withIcon) paint.textSize else 0f
        val w = (paint.measureText(text) + icon + h * 0.6f).toInt().coerceAtLeast(h)
        return w to h
    }

    private fun drawLabel(canvas: Canvas, w: Int, h: Int, text: String, icon: Drawable?, color: Int) {
        val paint = textPaint((h / 1.3f / TEXT).toInt(), color)
        val iconSize = if (icon != null) paint.textSize else 0f
        val x = (w - paint.measureText(text) - iconSize) / 2f
        icon?.let { drawIcon(canvas, it, iconSize, x + iconSize / 2f, h / 2f, color) }
        val baseline = h / 2f - (paint.ascent() + paint.descent()) / 2f
        canvas.drawText(text, x + iconSize, baseline, paint)
    }

    private fun drawIcon(canvas: Canvas, icon: Drawable, size: Float, cx: Float, cy: Float, color: Int) {
        val d = icon.constantState?.newDrawable()?.mutate() ?: icon.mutate()
        d.setBounds((cx - size / 2).toInt(), (cy - size / 2).toInt(), (cx + size / 2).toInt(), (cy + size / 2).toInt())
        d.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
        d.draw(canvas)
    }
}
