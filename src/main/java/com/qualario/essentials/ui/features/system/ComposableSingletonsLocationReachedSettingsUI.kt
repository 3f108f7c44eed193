/*
 * Holds fixed parts of the location-reached settings screen as composable lambdas in an object, so
 * each lambda is built once and the same instance is passed wherever a lazy list item or row slot
 * needs content. The LazyItemScope values fill list items: an empty-state message, a section
 * heading, an instructional note and a trailing spacer. The RowScope values fill row slots with a
 * stop icon and label or a restart label. None of them reads state, so what they draw depends only
 * on string and drawable resources and the current MaterialTheme.
 */
package com.qualario.essentials.ui.features.system

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.qualario.essentials.R

object `ComposableSingletons$LocationReachedSettingsUIKt` {
    /**
     * Centred message for when no destinations are saved; the 48 dp vertical padding gives the
     * empty state a height of its own instead of a single text line.
     */
    internal val noSavedDestinations: @Composable (LazyItemScope.() -> Unit) = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 48.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = stringResource(R.string.location_reached_no_saved_dest),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }

    internal val savedDestinationsHeader: @Composable (LazyItemScope.() -> Unit) = {
        Text(
            text = stringResource(R.string.location_reached_saved_destinations),
            modifier = Modifier.padding(start = 8.dp, top = 8.dp),
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )
    }

    /**
     * The icon's contentDescription is null because the Text that follows already names the
     * action, and the 8 dp Spacer keeps the icon and label apart.
     */
    internal val stopButtonContent: @Composable (RowScope.() -> Unit) = {
        Icon(
            painter = painterResource(R.drawable.rounded_close_24),
            contentDescription = null
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = stringResource(R.string.action_stop)
        )
    }

    internal val restartButtonContent: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(R.string.location_reached_restart_btn)
        )
    }

    /**
     * Alpha 0.7 on onSurfaceVariant dims this note below the normal secondary text colour, so it
     * reads as less important than the list content.
     */
    internal val instructionsText: @Composable (LazyItemScope.() -> Unit) = {
        Text(
            text = stringResource(R.string.location_reached_instructional_desc),
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
            textAlign = TextAlign.Start,
            style = MaterialTheme.typography.bodySmall
        )
    }

    /**
     * Draws nothing and adds 100 dp of empty height, which gives the list extra scroll room
     * wherever this item is placed.
     */
    internal val bottomSpacer: @Composable (LazyItemScope.() -> Unit) = {
        Spacer(modifier = Modifier.height(100.dp))
    }
}
