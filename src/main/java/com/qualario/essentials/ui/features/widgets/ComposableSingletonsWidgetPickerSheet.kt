/*
 * Holds two fixed composable lambdas, a localized search label and a search icon, each built once
 * when the object loads and shared by every caller.
 */
package com.qualario.essentials.ui.features.widgets

import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

import com.qualario.essentials.R

object `ComposableSingletons$WidgetPickerSheetKt` {
    /**
     * Looks up the widget_picker_search string during composition, so the text follows the current
     * locale.
     */
    internal val searchLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.widget_picker_search))
    }

    /**
     * The null content description marks the icon as decorative, so accessibility services skip
     * it.
     */
    internal val searchIcon: @Composable () -> Unit = {
        Icon(painterResource(R.drawable.rounded_search_24), null)
    }
}
