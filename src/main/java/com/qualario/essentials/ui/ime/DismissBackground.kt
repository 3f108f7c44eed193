/*
 * Draws the layer revealed under a clipboard row while it is swiped, reacting to a
 * SwipeToDismissBoxState owned by the caller. The color and the icon's side are read from that
 * state on each recomposition, so the background follows the gesture without keeping state of its
 * own.
 */
package com.qualario.essentials.ui.ime

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwipeToDismissBoxState
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.qualario.essentials.R

/**
 * Background behind a swiped clipboard item: fades to the error container color while a dismiss is
 * targeted and shows a delete icon on the side the swipe starts from.
 */
@Composable
fun DismissBackground(dismissState: SwipeToDismissBoxState, keyRoundness: Dp) {
    // Any target other than Settled, in either direction, picks the error color, and
    // animateColorAsState eases between the two colors.
    val color by animateColorAsState(
        targetValue = when (dismissState.targetValue) {
            SwipeToDismissBoxValue.Settled -> MaterialTheme.colorScheme.surfaceContainerLow
            else -> MaterialTheme.colorScheme.errorContainer
        },
        label = "dismissBackground"
    )
    // Clipping before the background keeps the color inside the rounded key shape, and the padding
    // insets the icon from the edges.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(keyRoundness))
            .background(color = color)
            .padding(horizontal = 16.dp),
        contentAlignment = if (dismissState.dismissDirection == SwipeToDismissBoxValue.StartToEnd) {
            // Only StartToEnd uses the start edge; EndToStart and Settled both fall to the end
            // edge.
            Alignment.CenterStart
        } else {
            Alignment.CenterEnd
        }
    ) {
        Icon(
            painter = painterResource(R.drawable.rounded_delete_24),
            contentDescription = "Delete",
            tint = MaterialTheme.colorScheme.onErrorContainer
        )
    }
}
