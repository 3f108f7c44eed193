/*
 * Lays out one island line in Compose, choosing between a full layout and a condensed one. The
 * full layout places the start and end texts on either side of a camera gap when the line is
 * symmetric. When the line grows toward one side, it merges both texts into a single scrolling
 * text and keeps the camera space clear on the other side. The condensed layout measures its title
 * once and clamps that width with condensedTitleWidth. Both layouts place the same animated
 * leading slot before the icon, and the file also supplies the font family, the text color lookup
 * and a pastel helper.
 */
package com.qualario.essentials.island.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.qualario.essentials.R
import com.qualario.essentials.island.model.LineContent
import com.qualario.essentials.island.ui.components.MarqueeText

/**
 * Island text family: Google Sans Flex (bundled variable font). ROND 100 for rounded ends.
 */
val IslandFontFamily = FontFamily(
    flexFont(400),
    flexFont(500),
    flexFont(600),
    flexFont(700)
)

/**
 * Text color provided by the surface; when none is provided, [islandTextColor] falls back to white.
 */
val LocalIslandTextColor = compositionLocalOf<Color?> { null }

/** One island line: start text, end text, icon cells and an optional animated leading slot. */
@Composable
fun LineTemplate(
    line: LineContent,
    spec: IslandLayoutSpec,
    startInset: Dp = 0.dp,
    endInset: Dp = 0.dp,
    leading: LineLeading? = null
) {
    // Condensed lines are handed off whole, and the early return keeps the full layout from also
    // being emitted.
    if (line.condensed) {
        CondensedLine(line, spec, startInset, endInset, leading)
        return
    }
    // A lambda, so each branch below can place the same LeadingSlot call at its own position in
    // the row.
    val leadingSlot: @Composable () -> Unit = { LeadingSlot(leading, spec) }
    // Extra end padding only when there is no end slot and the line does not grow to the left.
    val endSidePad = if (line.endSlot == null && spec.growDirection >= 0) spec.compactHeight * 0.15f else 0.dp
    val pad = spec.cameraGap
    // The row width leaves out both insets: a 300dp line with insets of 10dp and 20dp gives 270dp.
    // The row is then padded by cameraGap on each side, and endSidePad is added to the end
    // padding.
    val baseMod = Modifier
        .width(spec.lineWidth - startInset - endInset)
        .height(spec.compactHeight)
        .padding(start = pad, end = pad + endSidePad)
    Row(
        modifier = baseMod,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Icon and end slot each sit centered in a Box sized through squareFit(cellSize).
        val icon: @Composable () -> Unit = {
            Box(
                modifier = Modifier.squareFit(spec.cellSize),
                contentAlignment = Alignment.Center
            ) { line.icon() }
        }
        // With no endSlot this lambda emits nothing, so spacedBy adds no gap after the end text.
        val endSlotContent: @Composable () -> Unit = {
            line.endSlot?.let {
                Box(
                    modifier = Modifier.squareFit(spec.cellSize),
                    contentAlignment = Alignment.Center
                ) { it() }
            }
        }
        // A growDirection of zero means a symmetric line. A positive value puts the camera spacer
        // at the start, and a negative value puts it at the end.
        if (spec.growDirection == 0) {
            // Start half ends just before the camera slot; the end half takes the rest.
            val leftWidth = (spec.lineWidth - spec.cameraSlotWidth) / 2 - spec.cameraGap - startInset
            // With lineWidth 300, cameraSlotWidth 60, cameraGap 8 and no inset, leftWidth is 240 /
            // 2 - 8 = 112dp. Then startInset + cameraGap + leftWidth equals (lineWidth -
            // cameraSlotWidth) / 2, which is where the camera spacer begins.
            Row(
                modifier = Modifier.width(leftWidth),
                horizontalArrangement = Arrangement.spacedBy(spec.cellSpacing),
                verticalAlignment = Alignment.CenterVertically
            ) {
                leadingSlot()
                if (line.showLeftIcon) icon()
                // The weight gives the start text whatever width is left after the leading slot
                // and the icon.
                LineText(line.start, TextAlign.Start, FontWeight.SemiBold, Modifier.weight(1f))
            }
            Spacer(Modifier.width(spec.cameraSlotWidth))
            // The end half takes all remaining row width, which already excludes endSidePad
            // through the outer padding.
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(spec.cellSpacing),
                verticalAlignment = Alignment.CenterVertically
            ) {
                LineText(line.end, TextAlign.End, FontWeight.Normal, Modifier.weight(1f))
                endSlotContent()
            }
        } else {
            // Growing to one side: keep the camera slot clear on that side and merge both texts.
            if (spec.growDirection > 0) {
                // The outer start padding already supplies cameraGap, so the spacer adds only the
                // rest: a 60dp slot and an 8dp gap give 52dp. The coerceAtLeast keeps the width
                // from going negative when the gap is wider than the slot.
                Spacer(modifier = Modifier.width((spec.cameraSlotWidth - spec.cameraGap).coerceAtLeast(0.dp)))
            }
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(spec.cellSpacing),
                verticalAlignment = Alignment.CenterVertically
            ) {
                leadingSlot()
                if (line.showLeftIcon) icon()
                // The merged string carries its own weights in spans, so only the base line style
                // is passed here.
                MarqueeText(
                    mergedLineText(line),
                    IslandTextStyles.line,
                    Modifier.weight(1f),
                    TextAlign.Start
                )
                endSlotContent()
            }
            // Mirror of the positive case: the spacer closes the end of the row, right after the
            // end padding.
            if (spec.growDirection < 0) {
                Spacer(modifier = Modifier.width((spec.cameraSlotWidth - spec.cameraGap).coerceAtLeast(0.dp)))
            }
        }
    }
}

/**
 * Width of the condensed title: its natural width, at least [cellSize] and at most the room
 * beside the camera on one half of the line, less [queueInset].
 */
fun condensedTitleWidth(
    natural: Dp,
    lineWidth: Dp,
    cameraSlotWidth: Dp,
    cellSize: Dp,
    edgePad: Dp,
    queueInset: Dp
): Dp {
    // Example: lineWidth 300, edgePad 14, slot 60 and queueInset 10 give (300 - 28 - 60) / 2 - 10
    // = 96. With cellSize 24, a natural width of 150 becomes 96 and a natural width of 10 becomes
    // 24. Flooring the room at cellSize keeps the upper bound of coerceIn at or above its lower
    // bound, which coerceIn requires.
    val roomBesideCamera = ((lineWidth - edgePad * 2 - cameraSlotWidth) / 2 - queueInset).coerceAtLeast(cellSize)
    return natural.coerceIn(cellSize, roomBesideCamera)
}

/** Condensed line: leading slot, icon and a single-line title sized to its measured width. */
@Composable
private fun CondensedLine(
    line: LineContent,
    spec: IslandLayoutSpec,
    startInset: Dp,
    endInset: Dp,
    leading: LineLeading?
) {
    val titleStyle = IslandTextStyles.line.copy(fontWeight = FontWeight.SemiBold)
    val textMeasurer = rememberTextMeasurer()
    // Measured as a single unwrapped line, and measured again only when the text, style or
    // measurer changes.
    val naturalWidthPx = remember(line.start, titleStyle, textMeasurer) {
        textMeasurer.measure(line.start, titleStyle, softWrap = false, maxLines = 1).size.width
    }
    val density = LocalDensity.current
    // One pixel is added to the measured width before it is converted to dp.
    val naturalWidth = with(density) { (naturalWidthPx + 1).toDp() }
    val icon: @Composable () -> Unit = {
        Box(Modifier.squareFit(spec.cellSize), contentAlignment = Alignment.Center) { line.icon() }
    }
    val title: @Composable (Dp) -> Unit = { width ->
        MarqueeText(
            line.start,
            titleStyle,
            Modifier.width(width),
            TextAlign.Start
        )
    }
    val leadingContent: @Composable () -> Unit = { LeadingSlot(leading, spec) }
    // Uses the target width of leading at once, while LeadingSlot animates its own width toward
    // that value.
    val leadingExtra = if (leading != null) leading.width + spec.cellSpacing else 0.dp

    if (spec.growDirection == 0) {
        // Icon on the start side, title on the end side, camera slot in between.
        val tabPad = spec.cameraGap + spec.compactHeight * 0.15f
        val titleWidth = condensedTitleWidth(
            natural = naturalWidth,
            lineWidth = spec.lineWidth,
            cameraSlotWidth = spec.cameraSlotWidth,
            cellSize = spec.cellSize,
            edgePad = tabPad,
            queueInset = maxOf(startInset, endInset)
        )
        // Both sides share the same width so the camera slot stays centered.
        val side = maxOf(titleWidth, spec.cellSize + leadingExtra) + tabPad
        // With titleWidth 96, cellSize 24 and no leading, side is 96 + 14 = 110dp. The whole row
        // is then 110 + cameraSlotWidth + 110 wide.
        Row(
            modifier = Modifier.height(spec.compactHeight),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // tabPad is taken from inside side as start padding, so the icon and leading slot get
            // side minus tabPad.
            Row(
                modifier = Modifier.width(side).padding(start = tabPad),
                horizontalArrangement = Arrangement.spacedBy(spec.cellSpacing),
                verticalAlignment = Alignment.CenterVertically
            ) {
                leadingContent()
                icon()
            }
            Spacer(Modifier.width(spec.cameraSlotWidth))
            // The title hugs the end edge, inset by tabPad, so it stays as far from the camera
            // slot as its width allows.
            Box(
                modifier = Modifier.width(side).padding(end = tabPad),
                contentAlignment = Alignment.CenterEnd
            ) { title(titleWidth) }
        }
        return
    }

    // Only a line growing toward the end gets extra end padding, matching endSidePad in the full
    // layout.
    val extraGap = if (spec.growDirection > 0) spec.compactHeight * 0.15f else 0.dp
    val edgeGap = spec.cameraGap + extraGap
    // Everything in the row except the title.
    val fixedWidth = edgeGap + spec.cameraSlotWidth + spec.cellSize + spec.cellSpacing * 2 + leadingExtra
    // Example: edgeGap 14, slot 60, cellSize 24, spacing 4 and no leading give fixedWidth 14 + 60
    // + 24 + 8 = 106. On a 300dp line with no insets, the title may use up to 194dp.
    val maxTitleWidth = (spec.lineWidth - startInset - endInset - fixedWidth).coerceAtLeast(0.dp)

    Row(
        modifier = Modifier
            .height(spec.compactHeight)
            .padding(start = spec.cameraGap, end = spec.cameraGap + extraGap),
        horizontalArrangement = Arrangement.spacedBy(spec.cellSpacing),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (spec.growDirection > 0) {
            Spacer(Modifier.width((spec.cameraSlotWidth - spec.cameraGap).coerceAtLeast(0.dp)))
        }
        leadingContent()
        icon()
        // The natural width is only capped here. Unlike condensedTitleWidth, there is no cellSize
        // floor.
        title(naturalWidth.coerceAtMost(maxTitleWidth))
        if (spec.growDirection < 0) {
            Spacer(Modifier.width((spec.cameraSlotWidth - spec.cameraGap).coerceAtLeast(0.dp)))
        }
    }
}

/**
 * Leading slot that expands, scales and fades in when [leading] appears and out when it goes.
 * The last non-null [leading] stays displayed while the exit animation runs.
 */
@Composable
private fun LeadingSlot(leading: LineLeading?, spec: IslandLayoutSpec) {
    // displayed is updated to every non-null leading and is never set back to null. This lets the
    // exit animation keep drawing the last content and width.
    var displayed by remember { mutableStateOf(leading) }
    if (leading != null) displayed = leading
    val targetWidth = displayed?.width ?: 0.dp
    val width by animateDpAsState(
        targetValue = targetWidth,
        animationSpec = IslandMotion.smoothSpatial(),
        label = "lineLeadingWidth"
    )
    // Visibility follows the incoming leading itself, while the content drawn inside comes from
    // displayed.
    AnimatedVisibility(
        visible = leading != null,
        enter = expandHorizontally(IslandMotion.smoothSpatial()) +
            scaleIn(IslandMotion.expressiveFastSpatial(), initialScale = 0.6f) +
            fadeIn(IslandMotion.expressiveDefaultEffects()),
        exit = shrinkHorizontally(IslandMotion.expressiveFastEffects()) +
            scaleOut(IslandMotion.expressiveFastEffects(), targetScale = 0.6f) +
            fadeOut(IslandMotion.expressiveFastEffects())
    ) {
        Box(
            modifier = Modifier.width(width).height(spec.cellSize),
            contentAlignment = Alignment.Center
        ) { displayed?.content?.invoke() }
    }
}

/**
 * Start is always appended in SemiBold, even when blank. The separator appears only when both
 * parts are non-blank. For example, start "" with end "B" gives just "B", and start "A" with end
 * "" gives just "A".
 */
private fun mergedLineText(line: LineContent) = buildAnnotatedString {
    withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) {
        append(line.start)
    }
    if (line.end.isNotBlank()) {
        if (line.start.isNotBlank()) {
            append("  ·  ")
        }
        withStyle(SpanStyle(fontWeight = FontWeight.Normal)) {
            append(line.end)
        }
    }
}

/** Single line of island text in the given [weight], scrolling via [MarqueeText] when it overflows. */
@Composable
private fun LineText(text: String, align: TextAlign, weight: FontWeight, modifier: Modifier) {
    // Only the weight differs from the shared line style, so the start and end halves otherwise
    // render alike.
    val style = IslandTextStyles.line.copy(fontWeight = weight)
    MarqueeText(text, style, modifier, align)
}

/**
 * Google Sans Flex instance. ROND=100 requests rounded terminals where the
 * variable axis supports it.
 */
@OptIn(ExperimentalTextApi::class)
private fun flexFont(weight: Int): Font = Font(
    resId = R.font.google_sans_flex,
    weight = FontWeight(weight),
    variationSettings = FontVariation.Settings(
        FontVariation.weight(weight),
        FontVariation.Setting("ROND", 100f)
    )
)

/** Current island text color, or white if none is provided, with its alpha scaled by [alpha]. */
@Composable
fun islandTextColor(alpha: Float = 1f): Color {
    // The alpha values multiply: passing 0.5 for a color whose alpha is 0.8 gives 0.4.
    val base = LocalIslandTextColor.current ?: Color.White
    return base.copy(alpha = base.alpha * alpha)
}

/** A pastel wash of [color]: same hue, saturation capped at 0.4 and full brightness. */
fun pastelOf(color: Color): Color {
    // colorToHSV fills hue, saturation and value. Saturation and value lie in 0 to 1, so a
    // saturation of 0.9 drops to 0.4 while a saturation of 0.2 is kept. HSVToColor with only HSV
    // input returns an opaque color, so any alpha in color is dropped.
    val hsv = FloatArray(3)
    android.graphics.Color.colorToHSV(color.toArgb(), hsv)
    hsv[1] = minOf(hsv[1], 0.4f)
    hsv[2] = 1f
    return Color(android.graphics.Color.HSVToColor(hsv))
}
