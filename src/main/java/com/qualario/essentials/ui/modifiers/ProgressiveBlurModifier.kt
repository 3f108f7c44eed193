/*
 * Applies a vertical blur that fades out along one edge of a composable, with an optional
 * translucent tint drawn over the same region. The first overload blurs only a band of a given
 * pixel height at the top or bottom, shaping it with a multi-stop radius gradient. The second
 * overload fades the blur across the full height. Each builds a blur modifier and a drawing
 * modifier independently, keeps their lambdas in remember so they are rebuilt only when their
 * inputs change, and chains both after the receiver.
 */
package com.qualario.essentials.ui.modifiers

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.BlurScope
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.blur.BlurRadiusSpec
import androidx.compose.ui.graphics.blur.BlurStop
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.qualario.essentials.utils.DeviceUtils

/**
 * Both blurRadius and height are in pixels. A direction of TOP places the band at the top edge and
 * BOTTOM places it at the bottom edge.
 */
fun Modifier.progressiveBlur(
    blurRadius: Float,
    height: Float,
    direction: BlurDirection = BlurDirection.TOP,
    showGradientOverlay: Boolean = true,
    edgeTreatment: BlurredEdgeTreatment = BlurredEdgeTreatment.Rectangle
): Modifier = composed {
    // A non-positive band height returns the receiver unchanged, so neither the blur nor the
    // overlay is added.
    if (height <= 0f) return@composed this

    // The tint is read from the theme on every composition at 65% alpha. Because it is a remember
    // key of the overlay lambda, a theme change rebuilds that lambda.
    val backgroundColor = MaterialTheme.colorScheme.surfaceContainer.copy(alpha = 0.65f)

    val context = LocalContext.current
    val density = LocalDensity.current
    val isPowerSave = remember(context) {
        DeviceUtils.isPowerSaveMode(context)
    }
    
    // blurRadius is given in pixels
    val maxRadiusDp = with(density) { blurRadius.toDp() }

    // Base blur modifier
    val blurModifier = if (blurRadius > 0f) {
        // The keys include maxRadiusDp rather than blurRadius, so a change in radius or density
        // still rebuilds the lambda.
        val radiusSpecLambda: BlurScope.() -> Unit = androidx.compose.runtime.remember(edgeTreatment, height, direction, maxRadiusDp) {
            {
                this.edgeTreatment = edgeTreatment
                // The measured height is converted to pixels so it can be compared with the pixel
                // band height.
                val currentHeight = size.height.toPx()
                if (currentHeight > 0f && height > 0f) {
                    // Fraction of the total height covered by the blurred band
                    val transitionPoint = (height / currentHeight).coerceIn(0f, 1f)
                    
                    // For example, a 100 px band on a 400 px layout gives a transition point of
                    // 0.25. With TOP, the radius falls from its maximum at y 0 to zero a quarter
                    // of the way down and stays zero. A band taller than the layout is clamped to
                    // 1, so the blur spans the whole height.
                    val radiusSpec = when (direction) {
                        BlurDirection.TOP -> {
                            BlurRadiusSpec.verticalGradient(
                                listOf(
                                    BlurStop(0f, maxRadiusDp),
                                    BlurStop(transitionPoint, 0.dp),
                                    BlurStop(1f, 0.dp)
                                )
                            )
                        }
                        BlurDirection.BOTTOM -> {
                            // With the same numbers, BOTTOM keeps the radius at zero until 0.75
                            // and then rises to its maximum at the bottom edge.
                            val startPoint = 1f - transitionPoint
                            BlurRadiusSpec.verticalGradient(
                                listOf(
                                    BlurStop(0f, 0.dp),
                                    BlurStop(startPoint, 0.dp),
                                    BlurStop(1f, maxRadiusDp)
                                )
                            )
                        }
                    }
                    blurRadiusSpec = radiusSpec
                } else {
                    // This branch runs when the layout has no measured height yet. It falls back
                    // to a plain two-point gradient over the full height.
                    blurRadiusSpec = when (direction) {
                        BlurDirection.TOP -> BlurRadiusSpec.verticalGradient(maxRadiusDp, 0.dp)
                        BlurDirection.BOTTOM -> BlurRadiusSpec.verticalGradient(0.dp, maxRadiusDp)
                    }
                }
            }
        }
        Modifier.blur(radiusSpecLambda)
    } else {
        Modifier
    }

    // Gradient modifier
    val gradientModifier = if (showGradientOverlay) {
        val drawWithContentLambda: ContentDrawScope.() -> Unit = androidx.compose.runtime.remember(direction, backgroundColor, height) {
            {
                // The content is drawn first so that the tint rectangle lands on top of it.
                drawContent()
                
                val gradient = when (direction) {
                    BlurDirection.TOP -> {
                        // The TOP tint fades from the tinted color at y 0 to transparent at the
                        // band height in pixels.
                        Brush.verticalGradient(
                            colors = listOf(backgroundColor, Color.Transparent),
                            startY = 0f,
                            endY = height
                        )
                    }
                    BlurDirection.BOTTOM -> {
                        // For example, 400 − 100 puts the start at y 300. The brush's default end
                        // then carries the fade to the bottom of the drawn area.
                        val startY = size.height - height
                        Brush.verticalGradient(
                            colors = listOf(Color.Transparent, backgroundColor),
                            startY = startY
                        )
                    }
                }
                
                // The rectangle fills the whole draw area, but outside the gradient range the
                // brush is transparent.
                drawRect(brush = gradient)
            }
        }
        Modifier.drawWithContent(drawWithContentLambda)
    } else {
        Modifier
    }

    // Disabled parts are an empty Modifier and add nothing. The caller's earlier modifiers stay
    // outermost.
    this
        .then(blurModifier)
        .then(gradientModifier)
}

/**
 * This overload takes the radius directly in Dp and has no band height. The overlay is off by
 * default.
 */
fun Modifier.progressiveBlur(
    maxRadius: Dp = 24.dp,
    direction: BlurDirection = BlurDirection.TOP,
    showGradientOverlay: Boolean = false,
    edgeTreatment: BlurredEdgeTreatment = BlurredEdgeTreatment.Rectangle
): Modifier = composed {
    val backgroundColor = MaterialTheme.colorScheme.surfaceContainer.copy(alpha = 0.65f)
    
    val context = LocalContext.current
    val isPowerSave = remember(context) {
        DeviceUtils.isPowerSaveMode(context)
    }
    
    // Base blur modifier
    val blurModifier = if (maxRadius > 0.dp) {
        val radiusSpecLambda: BlurScope.() -> Unit = androidx.compose.runtime.remember(edgeTreatment, direction, maxRadius) {
            {
                this.edgeTreatment = edgeTreatment
                // TOP goes linearly from the maximum radius at the top to zero at the bottom, and
                // BOTTOM is the reverse.
                val radiusSpec = when (direction) {
                    BlurDirection.TOP -> {
                        BlurRadiusSpec.verticalGradient(maxRadius, 0.dp)
                    }
                    BlurDirection.BOTTOM -> {
                        BlurRadiusSpec.verticalGradient(0.dp, maxRadius)
                    }
                }
                blurRadiusSpec = radiusSpec
            }
        }
        Modifier.blur(radiusSpecLambda)
    } else {
        Modifier
    }
    
    // Gradient modifier
    val gradientModifier = if (showGradientOverlay) {
        val drawWithContentLambda: ContentDrawScope.() -> Unit = androidx.compose.runtime.remember(direction, backgroundColor) {
            {
                drawContent()
                
                // Both directions start at y 0 and use the default end, so the tint fades across
                // the whole drawn height. TOP is tinted at the top and BOTTOM is tinted at the
                // bottom.
                val gradient = when (direction) {
                    BlurDirection.TOP -> {
                        Brush.verticalGradient(
                            colors = listOf(backgroundColor, Color.Transparent),
                            startY = 0f
                        )
                    }
                    BlurDirection.BOTTOM -> {
                        Brush.verticalGradient(
                            colors = listOf(Color.Transparent, backgroundColor),
                            startY = 0f
                        )
                    }
                }
                
                drawRect(brush = gradient)
            }
        }
        Modifier.drawWithContent(drawWithContentLambda)
    } else {
        Modifier
    }
    
    // The blur is applied first and the overlay second, the same order as in the pixel-band
    // overload.
    this
        .then(blurModifier)
        .then(gradientModifier)
}
