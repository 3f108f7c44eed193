/*
 * Holds fixed composable lambdas for the location-reached sheet: a centered loading view, the name
 * field's label and placeholder, a delete icon, and the cancel and save captions. Each is a val
 * created once when the object initializes, so the sheet can pass the same instance on every
 * recomposition. All text comes from string resources and so follows the device locale.
 */
package com.qualario.essentials.ui.core.sheets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.LoadingIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.qualario.essentials.R

/* Shared composable lambdas used by LocationReachedBottomSheet */
object ComposableSingletonsLocationReachedBottomSheetKt {

    // Loading state shown while the location is being resolved
    @OptIn(ExperimentalMaterial3ExpressiveApi::class)
    internal val resolvingContent: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The indicator, the 16 dp gap and the text stack top to bottom, and the column fills
            // all the space it is given, so the group sits centered on both axes.
            LoadingIndicator()
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = stringResource(R.string.location_reached_resolving),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }

    /**
     * Label for the name field; with no receiver it fits slots typed as plain composable lambdas.
     */
    internal val nameLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.location_reached_name_label))
    }

    /**
     * Placeholder text for the same name field, shown while the field is empty.
     */
    internal val namePlaceholder: @Composable () -> Unit = {
        Text(stringResource(R.string.location_reached_name_placeholder))
    }

    /**
     * The icon's content description reuses the shared delete action string for accessibility.
     */
    internal val deleteIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.rounded_delete_24),
            contentDescription = stringResource(R.string.action_delete)
        )
    }

    /**
     * The RowScope receiver lets this caption be passed directly as button content.
     */
    internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.location_reached_cancel_btn))
    }

    /**
     * Save caption, shaped like the cancel caption above.
     */
    internal val saveButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.location_reached_save_btn))
    }
}
