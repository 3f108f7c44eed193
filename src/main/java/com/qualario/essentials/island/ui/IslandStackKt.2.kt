/*
 * Draws a black, circle-clipped pill holding a Material 3 multi-browse carousel of StackIcon
 * items, and keeps the carousel centered on the icon whose key equals selectedKey. Three effects
 * share the carousel state and a one-element boolean flag. The key-driven effect raises the flag
 * while it scrolls, and the two snapshotFlow collectors check it, so only user-driven centering
 * changes and scrolls give haptics and call onInteraction. Each item draws an accent ring that
 * fades in with selection and, when allowed, handles taps. The pill's width animates toward a size
 * that fits at most five items.
 */
package com.qualario.essentials.island.ui

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.carousel.HorizontalMultiBrowseCarousel
import androidx.compose.material3.carousel.rememberCarouselState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.qualario.essentials.island.model.StackIcon
import com.qualario.essentials.island.ui.components.LocalIslandBitmapFlat
import com.qualario.essentials.island.ui.components.islandAccent

// A pill holding a carousel of icons whose centered item follows the selected key.
@Composable
fun IslandStackPill(
    icons: List<StackIcon>,
    selectedKey: String?,
    iconSize: Dp,
    interactive: Boolean,
    modifier: Modifier = Modifier,
    outlineColor: Color? = null,
    outlineThickness: Dp = 1.dp,
    bond: LiquidBond? = null,
    onInteraction: () -> Unit = {},
) {
    val ringColor = islandAccent()
    val contentLiquid = rememberLiquidBody(
        staticBond = bond,
    )
    // Each slot is 8dp wider than the icon, so an iconSize of 24dp gives 32dp slots.
    val itemSize = iconSize + 8.dp
    val itemSpacing = 2.dp
    val carouselState = rememberCarouselState(itemCount = { icons.size })
    val context = LocalContext.current
    // This is -1 when selectedKey is null or matches no icon, and the scroll effect then does
    // nothing.
    val selectedIndex = icons.indexOfFirst { it.key == selectedKey }

    // Scroll to the selected icon when the key changes. The flag marks this scroll
    // as programmatic so the scroll listeners below ignore it.
    val programmatic = remember { booleanArrayOf(false) }
    // Because the effect is keyed only on selectedKey, a new key cancels a running scroll. The
    // finally block clears the flag even on that cancellation. If the icons change while the key
    // stays the same, no new scroll starts.
    LaunchedEffect(selectedKey) {
        if (selectedIndex >= 0) {
            programmatic[0] = true
            try {
                carouselState.animateScrollToItem(selectedIndex)
            } finally {
                programmatic[0] = false
            }
        }
    }

    // Give haptic feedback and report an interaction whenever the user scrolls
    // a different item into the center.
    LaunchedEffect(carouselState) {
        // Seeding with the current item makes the flow's first emission equal to it, so the first
        // composition gives no haptic.
        var lastCentered = carouselState.currentItem
        snapshotFlow { carouselState.currentItem }.collect { item ->
            if (item == lastCentered) return@collect
            // The tracker updates before the programmatic check, so the end of an animated scroll
            // is not later mistaken for a user change.
            lastCentered = item
            if (programmatic[0]) return@collect
            performKeyboardFeedback(context)
            onInteraction()
        }
    }
    // A user-started scroll counts as an interaction.
    LaunchedEffect(carouselState) {
        // snapshotFlow emits only when the value changes, so onInteraction runs once at the start
        // of each user scroll, not once per frame.
        snapshotFlow { carouselState.isScrollInProgress }.collect { isScrolling ->
            if (isScrolling && !programmatic[0]) {
                onInteraction()
            }
        }
    }

    // The pill shows at most five icons; its width animates as the count changes.
    val visibleCount = icons.size.coerceAtMost(5)
    val itemFootprint = itemSize + itemSpacing
    // With 7 icons of 24dp, visibleCount is 5 and the footprint is 34dp, so slots take 170dp and
    // the target width is 182dp. The extra 12dp matches the carousel's 6dp horizontal padding on
    // each side.
    val slotsWidth = visibleCount * itemFootprint
    val carouselWidth by animateDpAsState(
        targetValue = slotsWidth + 12.dp,
        animationSpec = IslandMotion.expressiveDefaultSpatial(),
        label = "pillWidth",
    )
    Box(
        modifier = modifier
            .liquid(contentLiquid)
            .clip(CircleShape)
            .background(Color.Black)
            .islandOutline(outlineColor, outlineThickness, CircleShape)
            .animateContentSize(IslandMotion.compactSize)
            .padding(vertical = 5.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Small items at the edges can shrink down to 10dp and grow up to a full slot, so partial
        // neighbours peek in beside the centered icon.
        HorizontalMultiBrowseCarousel(
            state = carouselState,
            preferredItemWidth = itemSize,
            itemSpacing = itemSpacing,
            modifier = Modifier
                .width(carouselWidth)
                .height(itemSize),
            minSmallItemWidth = 10.dp,
            maxSmallItemWidth = itemSize,
            contentPadding = PaddingValues(horizontal = 6.dp),
        ) { index ->
            val icon = icons[index]
            // The ring's alpha follows this progress, so the selected ring fades in and out rather
            // than switching at once.
            val selectedProgress by animateFloatAsState(
                targetValue = if (icon.key == selectedKey) 1f else 0f,
                animationSpec = IslandMotion.float(),
                label = "stackSelected",
            )
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .maskClip(RoundedCornerShape(14.dp))
                    .maskBorder(BorderStroke(2.dp, ringColor.copy(alpha = selectedProgress)), RoundedCornerShape(14.dp))
                    .background(Color.White.copy(alpha = 0.08f))
                    .then(
                        if (interactive && icon.onSelect != null) {
                            // Keying on icon.key restarts the tap detector when a recycled slot
                            // shows a different icon.
                            Modifier.pointerInput(icon.key) {
                                // On a tap, the haptic fires first, then onInteraction, then the
                                // icon's own onSelect.
                                detectTapGestures {
                                    performKeyboardFeedback(context)
                                    onInteraction()
                                    icon.onSelect?.invoke()
                                }
                            }
                        } else Modifier,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                CompositionLocalProvider(LocalIslandBitmapFlat provides true) {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The content gets itemSize rather than iconSize, so it is sized to the
                        // whole slot.
                        icon.content(itemSize)
                    }
                }
            }
        }
    }
}
