/*
 * Plays a raw-resource Lottie animation on an endless loop inside a full-width box of fixed
 * height, then tints it with the theme's primary color. The box's height drives the animation's
 * width through the composition's aspect ratio. A clip and an offscreen layer keep the tint on the
 * animation's own pixels, trimmed at the top and bottom.
 */
package com.qualario.essentials.ui.components.animations

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.animateLottieCompositionAsState
import com.airbnb.lottie.compose.rememberLottieComposition

/**
 * Displays a feature-specific Lottie animation with a semi-transparent theme overlay.
 * Automatically applies 70% opacity of the primary color on top of the animation.
 */
@Composable
fun LottieFeatureAnimation(
    resId: Int,
    height: Dp,
    modifier: Modifier = Modifier
) {
    // The composition is null while the resource loads, so every use below must handle null.
    val composition by rememberLottieComposition(LottieCompositionSpec.RawRes(resId))
    // With IterateForever, progress keeps cycling from 0 to 1, and each frame recomposes with the
    // new value.
    val progress by animateLottieCompositionAsState(
        composition = composition,
        iterations = LottieConstants.IterateForever
    )

    // Read here in the composable scope, because the draw lambda below runs outside composition
    // and cannot read the theme.
    val primaryColor = MaterialTheme.colorScheme.primary

    // Compute aspect ratio from the loaded composition
    val aspectRatio = composition?.let {
        val bounds = it.bounds
        // For bounds of 400 by 300, the ratio is about 1.333; before loading, the fallback of 1
        // draws a square.
        bounds.width().toFloat() / bounds.height().toFloat()
    } ?: 1f

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(height),
        contentAlignment = Alignment.Center
    ) {
        // Just aspectRatio(aspectRatio) sized by height — no forced width
        LottieAnimation(
            composition = composition,
            progress = { progress },
            modifier = Modifier
                .fillMaxHeight()
                .aspectRatio(aspectRatio)
                .padding(vertical = 16.dp)
                .graphicsLayer(
                    // Clip a fixed fraction off the top and bottom of the animation
                    shape = GenericShape { size, _ ->
                        val cropFraction = 0.073f
                        // For a 200 px tall layer, crop is 14.6 px, so the rows from 14.6 to 185.4
                        // stay visible.
                        val crop = size.height * cropFraction
                        addRect(Rect(
                            left = 0f,
                            top = crop,
                            right = size.width,
                            bottom = size.height - crop
                        ))
                    },
                    clip = true,
                    compositingStrategy = CompositingStrategy.Offscreen
                )
                .drawWithContent {
                    // The content is drawn first, so the tint has destination pixels to blend
                    // onto.
                    drawContent()
                    // SrcAtop paints only where the animation already has alpha. The offscreen
                    // layer keeps the background out of that blend, so transparent areas stay
                    // untinted.
                    drawRect(
                        color = primaryColor.copy(0.7f),
                        blendMode = BlendMode.SrcAtop
                    )
                }
        )
    }
}
