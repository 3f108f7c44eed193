/*
 * The corner shapes of the app theme, from extra small (4 dp, the inner corners of rows inside
 * grouped cards) to extra large (28 dp, sheets and dialogs). EssentialsTheme installs them, and a
 * few screens read `shapes` directly for row backgrounds.
 */
package com.qualario.essentials.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.ui.unit.dp

val shapes: Shapes = Shapes(
    extraSmall = RoundedCornerShape(4.dp),
    small = RoundedCornerShape(8.dp),
    medium = RoundedCornerShape(12.dp),
    large = RoundedCornerShape(16.dp),
    extraLarge = RoundedCornerShape(28.dp)
)
