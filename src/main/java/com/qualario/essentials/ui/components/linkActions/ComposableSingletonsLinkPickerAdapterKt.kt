/*
 * Holds fixed slots for the link picker UI: toggle labels for previews and images, icons to switch
 * between list and grid views, a save icon and a short label. None of them depends on state, so
 * each lambda keeps one instance for reuse.
 */
package com.qualario.essentials.ui.components.linkActions

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.qualario.essentials.R

/**
 * Shared, stateless composable content used by the link picker UI.
 */
internal object `ComposableSingletons$LinkPickerAdapterKt` {

    internal val showPreviewText: @Composable () -> Unit = {
        Text(stringResource(R.string.link_preview_show_preview))
    }

    internal val showImagesText: @Composable () -> Unit = {
        Text(stringResource(R.string.link_preview_show_images))
    }

    /**
     * The RowScope receiver limits this lambda to slots that supply a row, such as button content.
     * The grid icon below has the same shape, so the two can be swapped into the same view-toggle
     * slot.
     */
    internal val listViewIcon: @Composable RowScope.() -> Unit = {
        Icon(
            painter = painterResource(R.drawable.rounded_view_headline_24),
            contentDescription = stringResource(R.string.label_view_list),
            modifier = Modifier.size(18.dp)
        )
    }

    internal val gridViewIcon: @Composable RowScope.() -> Unit = {
        Icon(
            painter = painterResource(R.drawable.rounded_grid_view_24),
            contentDescription = stringResource(R.string.label_view_grid),
            modifier = Modifier.size(18.dp)
        )
    }

    /**
     * The onPrimary tint keeps contrast only on a surface coloured with the theme's primary
     * colour. The description is a fixed English literal rather than a resource.
     */
    internal val saveIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.rounded_save_24),
            contentDescription = "Save changes",
            modifier = Modifier.size(24.dp),
            tint = MaterialTheme.colorScheme.onPrimary
        )
    }

    /**
     * This label is a literal, so it reads the same in every locale.
     */
    internal val urlText: @Composable () -> Unit = {
        Text("URL")
    }
}
