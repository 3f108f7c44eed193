/*
 * Renders the expanded calendar card for an upcoming event: a glow behind the card, a camera row
 * with the event's glyph, title and countdown, detail lines, and a single "view" button. The time
 * range and the tint are worked out first and then fed into the layout. The layout stacks a top
 * column (header and details) and a bottom column (action button and padding) inside an outer
 * column. CalendarGlyph draws either an emoji, scaled to its measured ink, or the calendar icon,
 * and DetailRow lays out each icon-and-text line.
 */
package com.qualario.essentials.island.plugins.calendar

import android.graphics.Paint
import android.graphics.Rect
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.qualario.essentials.R
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.island.IslandTimeFormat
import com.qualario.essentials.island.model.IslandExpandedScope
import com.qualario.essentials.island.plugins.soften
import com.qualario.essentials.island.ui.IslandTextStyles
import com.qualario.essentials.island.ui.SurfaceBackdrop
import com.qualario.essentials.island.ui.islandTextColor
import com.qualario.essentials.island.ui.squareFit
import com.qualario.essentials.island.ui.components.ConnectedItem
import com.qualario.essentials.island.ui.components.CameraRow
import com.qualario.essentials.island.ui.components.ConnectedButtonRow
import com.qualario.essentials.island.ui.components.IslandIcon
import com.qualario.essentials.island.ui.components.MarqueeText
import com.qualario.essentials.island.ui.components.RollingText
import com.qualario.essentials.island.ui.components.accentGlow
import com.qualario.essentials.island.ui.components.cameraClearance
import com.qualario.essentials.island.ui.components.islandAccent
import com.qualario.essentials.utils.UpcomingCalendarEvent

/**
 * Multiplier applied to the glyph square's smaller side to get the emoji's target ink size; on a
 * 20.dp square the emoji's largest ink side becomes about 25.dp.
 */
private const val EMOJI_SCALE = 1.25f

@Composable
fun CalendarExpanded(
    event: UpcomingCalendarEvent,
    relative: String,
    /** Remaining time shown at the end of the camera row. */
    countdown: String,
    showGlow: Boolean,
    onView: () -> Unit,
    scope: IslandExpandedScope,
    emoji: String? = null,
    drawBackground: Boolean = true,
) {
    val spec = scope.spec
    val context = LocalContext.current
    // Horizontal inset for the details and the button; for example, 12.dp padding with a 20.dp
    // corner gives 12 + 7 = 19.dp.
    val sidePadding = spec.expandedPadding + spec.expandedCorner * 0.35f
    // The event's own calendar colour, passed through soften, drives the glow, glyph and calendar
    // dot; events without one use the island's shared accent.
    val accentColor = event.calendarColor?.let { Color(soften(it)) } ?: islandAccent()

    // Times are formatted with the island's own time settings.
    val settingsRepository = remember { SettingsRepository(context) }
    // The lambda is remembered, keyed on context and repository, so the same function instance
    // survives recompositions.
    val formatTime = remember(context, settingsRepository) {
        { millis: Long ->
            IslandTimeFormat.format(context, settingsRepository, millis)
        }
    }
    // An all-day event shows a localized label instead of clock times. A start of 9:00 and an end
    // of 10:00 gives "9:00 – 10:00", formatted per the island settings. An end equal to or before
    // the start shows only the start time.
    val timeRange = when {
        event.allDay -> stringResource(R.string.island_calendar_all_day)
        event.endTimeMillis > event.startTimeMillis ->
            "${formatTime(event.startTimeMillis)} – ${formatTime(event.endTimeMillis)}"
        else -> formatTime(event.startTimeMillis)
    }

    // Detail text uses the body style but is slightly larger and in the island text colour, so the
    // time line stands out from the other details.
    val detailStyle = IslandTextStyles.body.copy(
        color = islandTextColor(),
        fontSize = 15.sp,
        lineHeight = 20.sp
    )

    // propagateMinConstraints passes the box's minimum size to each child, so both the glow layer
    // and the content column are at least as large as the card.
    Box(
        contentAlignment = Alignment.TopStart,
        propagateMinConstraints = true
    ) {
        // Fall back to an in-place glow when the surface backdrop isn't drawn.
        if (drawBackground && !SurfaceBackdrop {
                Box(Modifier.fillMaxSize().accentGlow(accentColor, showGlow, scope.cameraClearance))
            }
        ) {
            Box(Modifier.matchParentSize().accentGlow(accentColor, showGlow, scope.cameraClearance))
        }

        // Top: spacer, camera row and details; bottom: action row and bottom padding.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(spec.expandedOutset),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Leaves room above the camera row for the card's top inset.
                Spacer(modifier = Modifier.height(spec.expandedTopPadding))
                // The glyph sits in a fixed cell, and the marquee title takes all remaining width
                // through weight(1f), so a long title scrolls instead of pushing the countdown off
                // the row.
                scope.CameraRow(
                    horizontalPadding = spec.cameraGap + spec.expandedCorner * 0.35f,
                    start = {
                        Box(
                            modifier = Modifier.size(spec.cellSize),
                            contentAlignment = Alignment.Center
                        ) {
                            CalendarGlyph(emoji, 20.dp, accentColor)
                        }
                        MarqueeText(event.title, IslandTextStyles.title, modifier = Modifier.weight(1f))
                    },
                    end = {
                        RollingText(countdown)
                    }
                )

                Spacer(modifier = Modifier.height(4.dp))

                // Time range + day-relative label.
                Column(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = sidePadding),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Time and relative label share one line and are ellipsized rather than
                    // wrapped, keeping the card height stable.
                    Text(
                        text = "$timeRange · $relative",
                        style = detailStyle,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )

                    // Additional details
                    event.location?.let {
                        // Location appears only when the event has one.
                        DetailRow(iconRes = R.drawable.rounded_location_on_24, text = it)
                    }

                    event.calendarName?.let {
                        // The dot uses the same accent colour as the glyph, visually tying the
                        // calendar name to the card's tint.
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            Box(
                                modifier = Modifier
                                    .padding(horizontal = 3.dp)
                                    .size(10.dp)
                                    .background(accentColor, CircleShape)
                            )
                            Text(
                                text = it,
                                style = IslandTextStyles.body,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }

                    // Description is capped at three lines so long notes cannot push the button
                    // off the card.
                    event.description?.let {
                        Text(
                            text = it,
                            style = IslandTextStyles.body,
                            maxLines = 3,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }

            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Fixed gap separating the details from the action button.
                Spacer(modifier = Modifier.height(14.dp))

                // A one-item connected row, so the button gets the row's connected styling.
                // Tapping it simply invokes onView.
                ConnectedButtonRow(
                    items = listOf(
                        ConnectedItem(
                            onClick = onView,
                            content = {
                                Text(
                                    text = context.getString(R.string.island_calendar_action_view),
                                    style = IslandTextStyles.body
                                )
                            }
                        )
                    ),
                    height = 36.dp,
                    modifier = Modifier.padding(horizontal = sidePadding),
                    container = Color.White.copy(alpha = 0.2f)
                )

                // Mirrors the top spacer, using the card's bottom inset.
                Spacer(modifier = Modifier.height(spec.expandedBottomPadding))
            }
        }
    }
}

/**
 * A single detail line with a leading icon.
 */
@Composable
private fun DetailRow(iconRes: Int, text: String) {
    // The icon is dimmed to 72% white and fixed at 16.dp. The text is single-line and ellipsized,
    // so every detail row keeps the same height.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        IslandIcon(
            res = iconRes,
            tint = Color.White.copy(alpha = 0.72f),
            size = 16.dp
        )
        Text(
            text = text,
            style = IslandTextStyles.body,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Draws [emoji] scaled so the larger side of its ink bounds is [EMOJI_SCALE]
 * times the canvas' smaller dimension, centered on that ink. When [emoji] is
 * null or blank it falls back to the calendar icon tinted with [tint].
 */
@Composable
fun CalendarGlyph(emoji: String?, size: Dp, tint: Color) {
    // A null, empty or whitespace-only emoji shows the tinted calendar icon at the requested size
    // and skips the canvas path entirely.
    if (emoji.isNullOrBlank()) {
        IslandIcon(
            res = R.drawable.rounded_calendar_today_24,
            tint = tint,
            size = size
        )
        return
    }
    // Paint and Rect are remembered because they are reused and overwritten on every draw pass.
    val paint = remember { Paint(Paint.ANTI_ALIAS_FLAG) }
    val bounds = remember { Rect() }
    val modifier = Modifier.squareFit(size)
    Canvas(modifier = modifier) {
        // A first pass at text size equal to the square's side measures the emoji's actual ink,
        // which can differ from the font size.
        paint.textSize = this.size.minDimension
        paint.getTextBounds(emoji, 0, emoji.length, bounds)
        // coerceAtLeast(1) keeps the scale division from dividing by zero when the ink bounds are
        // empty.
        val ink = maxOf(bounds.width(), bounds.height()).coerceAtLeast(1)
        // Rescales so the largest ink side hits the target. On a 20px square with 16x18px ink, the
        // size becomes 20 × 25/18 ≈ 27.8px.
        paint.textSize *= (this.size.minDimension * EMOJI_SCALE) / ink
        // Bounds are measured again at the new size so the centering uses the final ink box.
        paint.getTextBounds(emoji, 0, emoji.length, bounds)
        val x = center.x - bounds.exactCenterX()
        // getTextBounds reports bounds relative to the baseline origin, so subtracting their exact
        // centre puts the ink's centre on the canvas centre rather than the baseline.
        val y = center.y - bounds.exactCenterY()
        drawContext.canvas.nativeCanvas.drawText(emoji, x, y, paint)
    }
}
