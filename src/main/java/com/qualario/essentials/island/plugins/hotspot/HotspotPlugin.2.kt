/*
 * Draws a hotspot icon with an optional badge showing how many clients are connected. The badge
 * sits in the icon's bottom-right corner. A circle of the icon is erased behind it so the digits
 * stay readable over the glyph.
 */
package com.qualario.essentials.island.plugins.hotspot

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.qualario.essentials.R
import com.qualario.essentials.island.ui.components.IslandIcon

/**
 * A null count shows the bare icon. Any non-null count shows a badge, and zero shows "0".
 */
@Composable
internal fun HotspotIcon(count: Int?) {
    // Offscreen compositing keeps the BlendMode.Clear circle inside this layer, so it erases only
    // icon pixels instead of punching through to whatever is drawn behind the island.
    Box(
        modifier = Modifier
            .size(24.dp)
            .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen },
        contentAlignment = Alignment.TopStart,
    ) {
        // The icon is 20dp inside a 24dp box, so the 11dp badge at the bottom-end overlaps only
        // the icon's lower-right corner.
        IslandIcon(
            res = R.drawable.rounded_wifi_tethering_24,
            tint = com.qualario.essentials.island.ui.components.islandAccent(),
            size = 20.dp,
            modifier = Modifier.align(Alignment.TopStart),
        )
        if (count != null) {
            // Punch a transparent hole behind the badge so the icon doesn't show through it
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .size(11.dp)
                    .drawBehind {
                        // With no radius or center given, the circle fills the 11dp box. The
                        // colour has no effect because Clear removes whatever is under it.
                        drawCircle(
                            color = Color.Black,
                            blendMode = BlendMode.Clear,
                        )
                    },
            )
            // Counts above 9 become "9+" at 6sp so both characters fit in the 11dp width. For
            // example, 12 shows "9+" and 7 shows "7" at 8sp. Trimming line height and font padding
            // keeps the text centred in the cleared circle.
            Text(
                text = if (count > 9) "9+" else "$count",
                color = com.qualario.essentials.island.ui.components.islandAccent(),
                fontSize = if (count > 9) 6.sp else 8.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .width(11.dp),
                textAlign = TextAlign.Center,
                softWrap = false,
                maxLines = 1,
                style = LocalTextStyle.current.copy(
                    platformStyle = PlatformTextStyle(includeFontPadding = false),
                    lineHeightStyle = LineHeightStyle(
                        alignment = LineHeightStyle.Alignment.Center,
                        trim = LineHeightStyle.Trim.Both,
                    ),
                ),
            )
        }
    }
}
