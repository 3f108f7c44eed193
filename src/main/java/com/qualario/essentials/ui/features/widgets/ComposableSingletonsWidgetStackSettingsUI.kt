/*
 * Keeps four fixed composable lambdas for the add-to-home entry: a title, a description and two
 * icons tinted with the primary color. Each val is built once when the object loads, so callers
 * always get the same instance.
 */
package com.qualario.essentials.ui.features.widgets

import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

import com.qualario.essentials.R

object `ComposableSingletons$WidgetStackSettingsUIKt` {
    /**
     * Title text from widget_stack_add_to_home, resolved against the current locale.
     */
    internal val addToHomeTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.widget_stack_add_to_home))
    }

    /**
     * Supporting text from widget_stack_add_to_home_desc.
     */
    internal val addToHomeDescription: @Composable () -> Unit = {
        Text(stringResource(R.string.widget_stack_add_to_home_desc))
    }

    /**
     * The add icon is decorative because its content description is null, and its tint follows the
     * theme's primary color.
     */
    internal val addIcon: @Composable () -> Unit = {
        Icon(painterResource(R.drawable.rounded_add_24), null, tint = MaterialTheme.colorScheme.primary)
    }

    /**
     * The widgets icon uses the same primary tint, so it matches the add icon.
     */
    internal val widgetsIcon: @Composable () -> Unit = {
        Icon(painterResource(R.drawable.rounded_widgets_24), null, tint = MaterialTheme.colorScheme.primary)
    }
}
