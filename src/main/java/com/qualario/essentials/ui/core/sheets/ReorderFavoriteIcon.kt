/*
 * Draws a 40dp circular badge for one favorite: a pastel circle behind a 24dp icon, with both the
 * pastel fill and the icon's vibrant tint taken from the resolved title. Because it implements the
 * composable function type, an instance can be passed straight into any `@Composable () -> Unit`
 * slot.
 */
package com.qualario.essentials.ui.core.sheets

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.qualario.essentials.R
import com.qualario.essentials.domain.model.Feature
import com.qualario.essentials.utils.ColorUtil

internal class ReorderFavoriteIcon(
    private val resolvedTitle: String,
    private val feature: Feature?
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Box(
            modifier = Modifier
                .size(40.dp)
                .background(
                    ColorUtil.getPastelColorFor(resolvedTitle),
                    CircleShape
                ),
            contentAlignment = Alignment.Center
        ) {
            // When feature is null the bookmark drawable is shown instead, and the resolved title
            // doubles as the accessibility label.
            Icon(
                painter = painterResource(feature?.iconRes ?: R.drawable.rounded_bookmark_24),
                contentDescription = resolvedTitle,
                modifier = Modifier.size(24.dp),
                tint = ColorUtil.getVibrantColorFor(resolvedTitle)
            )
        }
    }
}
