/*
 * Compose glyphs for the island UI: a crossfading bitmap frame with a fallback icon, tinted icons,
 * a bar-style battery, a battery ring and an animated equalizer. Three composition locals let a
 * caller square off bitmaps, swap the accent colour and swap the glyph ink, and each glyph reads
 * them during composition, so they must be provided above the call site. Colour-taking glyphs pass
 * their colour through resolveIconTint, so one accent override recolours all of them. Each glyph
 * is sized by sizeIn with aspectRatio or by squareFit, and level changes animate with IslandMotion
 * specs.
 */
package com.qualario.essentials.island.ui.components

import android.graphics.Bitmap
import androidx.annotation.DrawableRes
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.qualario.essentials.island.ui.IslandMotion
import com.qualario.essentials.island.ui.IslandTextStyles
import com.qualario.essentials.island.ui.squareFit
import com.qualario.essentials.utils.AppIconUtil
import kotlin.random.Random
import kotlinx.coroutines.delay

/**
 * When true, bitmaps (album art, app icons, contact photos) render square instead of rounded.
 */
val LocalIslandBitmapFlat = compositionLocalOf { false }

/**
 * When non-null, replaces [MaterialTheme.colorScheme.primary] as the accent for island glyphs.
 * Falls back to the theme's primary when null. See [resolveIconTint] and [islandAccent].
 */
val LocalIslandIconColor = compositionLocalOf<Color?> { null }

/**
 * When non-null, replaces the default [Color.White] ink used for island glyphs such as fallback
 * icons; [EqualizerBars] draws black bars while it is set.
 */
val LocalIslandChipInk = compositionLocalOf<Color?> { null }

/**
 * Crossfades between bitmaps inside a frame capped at size by size, with height constraints tried
 * first. A null bitmap shows fallbackRes in the chip ink, or an empty box when there is no
 * fallback.
 */
@Composable
fun IslandBitmap(
    bitmap: Bitmap?,
    size: Dp,
    modifier: Modifier = Modifier,
    circle: Boolean = false,
    @DrawableRes fallbackRes: Int? = null
) {
    // The flat local is checked first, so it squares the frame even when circle is true.
    val cornerShape = when {
        LocalIslandBitmapFlat.current -> RectangleShape
        circle -> CircleShape
        else -> RoundedCornerShape(28)
    }

    // The clip sits on the AnimatedContent modifier rather than on each state, so the outgoing and
    // incoming content fade inside the same shape; switching to or from null also crossfades.
    AnimatedContent(
        targetState = bitmap,
        modifier = modifier
            .sizeIn(maxWidth = size, maxHeight = size)
            .aspectRatio(1f, matchHeightConstraintsFirst = true)
            .clip(cornerShape),
        transitionSpec = { fadeIn(IslandMotion.contentIn()) togetherWith fadeOut(IslandMotion.contentOut()) },
        label = "islandBitmap"
    ) { img ->
        if (img != null) {
            // This is read inside the content lambda, so each transitioning state resolves the
            // accent for itself.
            val iconColor = LocalIslandIconColor.current ?: MaterialTheme.colorScheme.primary
            // Re-theme monochrome (MONO) and duotone (DUO) launcher icons to the island accent; every
            // other bitmap is drawn untouched.
            val themedMode = remember(img) { AppIconUtil.themedMode(img) }
            // Both remembers are keyed on img, so the icon check and the ImageBitmap wrapper are
            // redone only when a different bitmap arrives, not on every recomposition.
            val imageBitmap = remember(img) { img.asImageBitmap() }
            val colorFilter: ColorFilter? = when (themedMode) {
                null -> null
                // SrcIn keeps the icon's alpha but replaces its colour, so a mono icon becomes a
                // flat accent silhouette.
                AppIconUtil.ThemedMode.MONO -> ColorFilter.tint(iconColor, BlendMode.SrcIn)
                AppIconUtil.ThemedMode.DUO -> duotoneFilter(iconColor)
            }
            Image(
                bitmap = imageBitmap,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
                colorFilter = colorFilter
            )
        } else if (fallbackRes != null) {
            // The fallback drawable fills 80% of the frame and is centred, leaving a margin inside
            // the clipped shape.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                val ink = LocalIslandChipInk.current ?: Color.White
                Icon(
                    painter = painterResource(fallbackRes),
                    contentDescription = null,
                    tint = ink,
                    modifier = Modifier.fillMaxSize(0.8f)
                )
            }
        } else {
            // This still fills the sized square, so the frame keeps its footprint while it shows
            // nothing.
            Box(Modifier.fillMaxSize())
        }
    }
}

/**
 * A 2-stop duotone [ColorFilter] for [AppIconUtil.ThemedMode.DUO] launcher drawables: `dark` is the
 * accent shifted toward black, `light` the accent brightened a bit, and each colour channel is
 * remapped into the range between them. Keeps the icon on-theme while preserving its internal
 * shading instead of flattening it to one tint.
 */
private fun duotoneFilter(accent: Color): ColorFilter {
    // Both stops are derived from the accent, so the icon's darkest and lightest tones stay
    // on-theme.
    val dark = lerp(accent, Color.Black, 0.6f)
    val light = lerp(accent, Color.White, 0.45f)
    // Zeroing the other two coefficients makes each output channel depend only on the same input
    // channel: out = (light − dark) × in + 255 × dark. For example, with dark 0.2 and light 0.7,
    // input 0 maps to 51 and input 255 maps to 178.5, which is 0.2 and 0.7 of full scale.
    val r = duotoneRow(dark.red, light.red); r[1] = 0f; r[2] = 0f
    val g = duotoneRow(dark.green, light.green); g[0] = 0f; g[2] = 0f
    val b = duotoneRow(dark.blue, light.blue); b[0] = 0f; b[1] = 0f
    // The spread operators join the rows into the 20 floats of a 4×5 matrix; the last row, 0 0 0 1
    // 0, passes alpha through unchanged.
    return ColorFilter.colorMatrix(ColorMatrix(floatArrayOf(*r, *g, *b, 0f, 0f, 0f, 1f, 0f)))
}

/**
 * One matrix row: the same scale on R, G and B, zero on alpha, and an offset of 255 × dark,
 * because ColorMatrix offsets are in 0–255 units.
 */
private fun duotoneRow(dark: Float, light: Float) = floatArrayOf(light - dark, light - dark, light - dark, 0f, 255f * dark)

/**
 * The reactive accent for island glyphs: the [LocalIslandIconColor] override if present,
 * else `MaterialTheme.colorScheme.primary`.
 */
@Composable
fun islandAccent(): Color = LocalIslandIconColor.current ?: MaterialTheme.colorScheme.primary

/**
 * Resolves which tint to actually draw an icon with:
 *
 *  - With no override set ([LocalIslandIconColor] == null) every tint passes through unchanged.
 *  - Pure black (red, green and blue all 0) is treated as neutral and always kept.
 *  - Any other tint is replaced by the [LocalIslandIconColor] override, with the override's alpha
 *    multiplied by the tint's alpha.
 */
@Composable
fun resolveIconTint(tint: Color): Color {
    // The elvis return makes a missing override a pure pass-through, including for the default
    // white tint.
    val override = LocalIslandIconColor.current ?: return tint
    // Pure black is neutral and keeps its colour.
    if (tint.red == 0f && tint.green == 0f && tint.blue == 0f) return tint
    // The override's hue replaces the tint, but the caller's translucency is kept: a white tint at
    // alpha 0.5 gives the override at half its own alpha.
    return override.copy(alpha = override.alpha * tint.alpha)
}

/**
 * Draws a drawable with no content description. Because the default tint is white and goes through
 * resolveIconTint, the icon takes the accent whenever an override is provided.
 */
@Composable
fun IslandIcon(
    @DrawableRes res: Int,
    tint: Color = Color.White,
    size: Dp = 20.dp,
    modifier: Modifier = Modifier
) {
    Icon(
        painter = painterResource(res),
        contentDescription = null,
        tint = resolveIconTint(tint),
        modifier = modifier.squareFit(size)
    )
}

/** Battery glyph: a dim translucent body whose [color] fill grows with the [level], plus an optional
 *  compact percent label and a small terminal nub. */
@Composable
fun BatteryGlyph(level: Int, color: Color, modifier: Modifier = Modifier, showLevel: Boolean = true) {
    // Out-of-range levels are clamped before the fill eases: 130 fills completely and −5 shows an
    // empty body.
    val fraction by animateFloatAsState(
        targetValue = level.coerceIn(0, 100) / 100f,
        animationSpec = IslandMotion.float(),
        label = "batteryFill"
    )
    // The fill follows the accent override through resolveIconTint.
    val fillColor by animateColorAsState(targetValue = resolveIconTint(color), label = "batteryGlyphColor")
    // Percent ink over the fill: black on a light fill, white on a dark one.
    val isQuickCharge = fillColor.luminance() > 0.5f
    val onFill = if (isQuickCharge) Color.Black else Color.White
    val pctStyle = IslandTextStyles.compact.copy(
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 11.sp,
    )
    // The label is clamped the same way as the fill, so the number and the bar always agree.
    val label = "${level.coerceIn(0, 100)}"
    // The body is capped at 28×15 dp and keeps that 28:15 landscape ratio.
    val glyphWidth = 28.dp
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Because height constraints are tried first, a slot 12 dp tall yields a body 12 ×
        // 1.8666667 ≈ 22.4 dp wide.
        Box(
            modifier = Modifier
                .sizeIn(maxWidth = glyphWidth, maxHeight = 15.dp)
                .aspectRatio(1.8666667f, matchHeightConstraintsFirst = true)
                .clip(RoundedCornerShape(30))
                .drawBehind {
                    // The dim track is drawn first, and the fill is drawn over it from the left
                    // edge; the clip above rounds both.
                    drawRect(color = Color.White.copy(alpha = 0.30f))
                    drawRect(color = fillColor, size = size.copy(width = size.width * fraction))
                },
            contentAlignment = Alignment.Center,
        ) {
            // Two copies of the percent, each clipped to one side of the fill boundary (mapped from the
            // 28dp body onto the text's own width): white over the empty part, [onFill] over the fill.
            if (showLevel) Text(
                text = label,
                modifier = Modifier.drawWithContent {
                    // Worked example: with fraction 0.75, a text 14 px wide and a density of 2 (28
                    // dp = 56 px), separator = 7 + 0.25 × 56 = 21. That lies past the text's
                    // width, so this white copy draws nothing and the whole number shows in
                    // onFill.
                    val separator = size.width / 2f + (fraction - 0.5f) * 28.dp.toPx()
                    // The white copy is drawn only to the right of the separator, over the
                    // unfilled part of the body.
                    clipRect(left = separator, top = 0f, right = size.width, bottom = size.height) {
                        this@drawWithContent.drawContent()
                    }
                },
                maxLines = 1,
                style = pctStyle.copy(color = Color.White),
            )
            if (showLevel) Text(
                text = label,
                modifier = Modifier.drawWithContent {
                    val separator = size.width / 2f + (fraction - 0.5f) * 28.dp.toPx()
                    // This is the complementary clip. Between the two copies, every glyph pixel is
                    // drawn exactly once, in the ink that contrasts with what lies under it.
                    clipRect(left = 0f, top = 0f, right = separator, bottom = size.height) {
                        this@drawWithContent.drawContent()
                    }
                },
                maxLines = 1,
                style = pctStyle.copy(color = onFill),
            )
        }
        // Terminal nub: full height, solid fill colour once the battery is full, dim otherwise.
        Canvas(modifier = Modifier.size(2.5.dp, 6.dp)) {
            // The nub lights once the eased fraction reaches 0.99, which a level of 99 or 100
            // reaches when the animation settles.
            val nub = if (fraction >= 0.99f) fillColor else Color.White.copy(alpha = 0.3f)
            // The nub is drawn in the right 80% of its canvas, leaving a small gap next to the
            // body.
            drawRoundRect(
                color = nub,
                topLeft = Offset(size.width * 0.2f, 0f),
                size = Size(size.width * 0.8f, size.height),
                cornerRadius = CornerRadius(size.width),
            )
        }
    }
}

/** Equalizer with 3 vertical bars bouncing when [playing], flat when paused. */
@Composable
fun EqualizerBars(playing: Boolean, color: Color, modifier: Modifier = Modifier, size: Dp = 18.dp) {
    // Black bars when a chip ink is provided, otherwise [color].
    val iconColor = if (LocalIslandChipInk.current != null) Color.Black else color

    // Random target heights that re-roll on an irregular timer while playing, so the three bars
    // jump to varied heights at different rates. Eased between targets by the per-bar
    // animateFloatAsState.
    val targets = remember { mutableStateListOf(0.16f, 0.16f, 0.16f) }
    // Keying on playing cancels the running loop whenever it flips. Pausing resets every target to
    // 0.16 and returns, so the bars ease down to flat.
    LaunchedEffect(playing) {
        if (!playing) { for (i in targets.indices) targets[i] = 0.16f; return@LaunchedEffect }
        // Seeding from nanoTime gives each equalizer its own sequence, so separate instances do
        // not move in lockstep.
        val rng = Random(System.nanoTime())
        // The loop runs until the effect is cancelled by a change of playing or by leaving
        // composition; delay is where that cancellation takes effect.
        while (true) {
            // Targets fall between 0.15 and 1.0 of the canvas height.
            for (i in targets.indices) targets[i] = 0.15f + rng.nextFloat() * 0.85f
            // The wait between re-rolls ranges from 180 to 339 ms, since nextLong(160) returns 0
            // to 159.
            delay(180L + rng.nextLong(160))
        }
    }
    // The list always holds three entries, so the number and order of animateFloatAsState calls
    // stay stable across recompositions.
    val smoothed = targets.mapIndexed { i, target ->
        animateFloatAsState(target, IslandMotion.float(), label = "eq$i").value
    }
    Canvas(modifier = modifier.squareFit(size)) {
        // The width is split into five equal slots (bar, gap, bar, gap, bar), so the bars start at
        // x = 0, 2 × barWidth and 4 × barWidth.
        val barWidth = this.size.width / 5f
        smoothed.forEachIndexed { i, v ->
            val h = this.size.height * v
            val x = i * barWidth * 2f
            // Each bar is centred vertically, so it grows up and down from the middle.
            val y = (this.size.height - h) / 2f
            drawRoundRect(
                color = iconColor,
                topLeft = Offset(x, y),
                size = Size(barWidth, h),
                cornerRadius = CornerRadius(barWidth / 2f)
            )
        }
    }
}

/** Circular battery ring: sweeps to [level] percent, optionally with the percent inside. */
@Composable
fun BatteryRing(
    level: Int,
    color: Color,
    modifier: Modifier = Modifier,
    showLevel: Boolean = false,
    size: Dp = if (showLevel) 24.dp else 18.dp
) {
    // The level becomes degrees of arc: a level of 40 sweeps 144°.
    val sweep by animateFloatAsState(
        targetValue = level.coerceIn(0, 100) * 360f / 100f,
        animationSpec = IslandMotion.float(),
        label = "batterySweep"
    )

    val ringColor by animateColorAsState(resolveIconTint(color), label = "batteryColor")
    // The size is only known after layout, so the first pass has 0 and skips the number; the size
    // change then triggers a recomposition that shows it.
    var ringPx by remember { mutableStateOf(0) }       // drawn ring diameter (px), to fit the number
    val density = LocalDensity.current
    Box(
        modifier = modifier.squareFit(size).onSizeChanged { ringPx = minOf(it.width, it.height) },
        contentAlignment = Alignment.Center,
    ) {
        Canvas(modifier = Modifier.matchParentSize()) {
            val d = this.size.minDimension
            val stroke = d * (if (showLevel) 0.12f else 0.16f)
            // Single arc box sized by the drawn diameter so stroke+padding are symmetric on every axis.
            val tl = Offset((this.size.width - d + stroke) / 2f, (this.size.height - d + stroke) / 2f)
            val arcSize = Size(d - stroke, d - stroke)
            // Dim full track + the coloured sweep-to-percentage arc.
            drawArc(
                color = Color.White.copy(alpha = 0.25f),
                startAngle = 0f, sweepAngle = 360f, useCenter = false,
                topLeft = tl, size = arcSize, style = Stroke(width = stroke * 0.5f),
            )
            // Skip the fill arc when the sweep is negligible.
            if (sweep > 0.5f) {
                // The sweep starts at −90°, which is 12 o'clock, and runs clockwise. It uses the
                // full stroke width with round caps, while the track uses half that width.
                drawArc(
                    color = ringColor,
                    startAngle = -90f, sweepAngle = sweep, useCenter = false,
                    topLeft = tl, size = arcSize, style = Stroke(width = stroke, cap = StrokeCap.Round),
                )
            }
        }
        // Add the battery percentage inside
        if (showLevel && ringPx > 0) {
            // Worked example for ringPx 48 and the text "85": the safe size is 48 × 0.76 × 0.8 =
            // 29.18. The width limit is 29.18 / 1.24 ≈ 23.5 and the height limit is 29.18 × 0.75 ≈
            // 21.9, so 21.9 px is used. For "100", the width limit of about 15.7 px wins.
            val fontSize = with(density) {
                val digits = "${level.coerceIn(0, 100)}"

                val availableDrawSize = ringPx * 0.76f
                val availableSafeSize = availableDrawSize * 0.8f

                val widthFactor = 0.62f * digits.length
                val sizeByWidth = availableSafeSize / widthFactor
                val sizeByHeight = availableSafeSize * 0.75f

                // Converting px to sp inside the density scope divides out both density and font
                // scale, so the number renders at the computed pixel size whatever the user's font
                // scale.
                minOf(sizeByWidth, sizeByHeight).toSp()
            }

            // A line height equal to the font size keeps the text box tight, so the number sits
            // centred in the ring.
            Text(
                text = "${level.coerceIn(0, 100)}",
                softWrap = false,
                maxLines = 1,
                style = IslandTextStyles.compact.copy(
                    fontSize = fontSize,
                    fontWeight = FontWeight.Bold,
                    lineHeight = fontSize
                )
            )
        }
    }
}
