/*
 * The notification lighting drawn over the screen: a band of [color] along the [side] edge. STROKE
 * draws a solid line with rounded ends; SYSTEM draws a wider glow that fades towards the middle of
 * the screen. It takes no touches; NotificationLightingController adds and removes it.
 */
package com.qualario.essentials.ui.components

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.view.View
import com.qualario.essentials.domain.model.NotificationLightingSide
import com.qualario.essentials.domain.model.NotificationLightingStyle

class EdgeLightingView(
    context: Context,
    val style: NotificationLightingStyle,
    val side: NotificationLightingSide,
    val color: Int
) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val density = resources.displayMetrics.density

    override fun onDraw(canvas: Canvas) {
        val left = side == NotificationLightingSide.LEFT
        val h = height.toFloat()
        if (style == NotificationLightingStyle.STROKE) {
            val stroke = 6 * density
            val x = if (left) stroke / 2 else width - stroke / 2
            paint.shader = null
            paint.color = color
            paint.strokeWidth = stroke
            paint.strokeCap = Paint.Cap.ROUND
            canvas.drawLine(x, stroke, x, h - stroke, paint)
        } else {
            val glow = 32 * density
            val edge = if (left) 0f else width.toFloat()
            val inner = if (left) glow else width - glow
            paint.shader = LinearGradient(edge, 0f, inner, 0f, color, Color.TRANSPARENT, Shader.TileMode.CLAMP)
            canvas.drawRect(minOf(edge, inner), 0f, maxOf(edge, inner), h, paint)
        }
    }
}
