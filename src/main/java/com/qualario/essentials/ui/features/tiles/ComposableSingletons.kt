/*
 * Holds two fixed composable lambdas for the tile search result card: a medium label showing the
 * view-all string and a 16dp trailing chevron icon. Because each is a val in an object, every
 * access returns the same lambda instance.
 */
package com.qualario.essentials.ui.features.tiles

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

object ComposableSingletons {
    object QSTilesSearchResultCardKt {
        /**
         * Uses the theme's labelMedium style, so the text follows the current MaterialTheme.
         */
        val viewAllText: @Composable () -> Unit = {
            Text(
                text = stringResource(R.string.action_view_all),
                style = MaterialTheme.typography.labelMedium
            )
        }
        val viewAllIcon: @Composable () -> Unit = {
            Icon(
                painter = painterResource(R.drawable.rounded_chevron_right_24),
                contentDescription = null,
                modifier = Modifier.size(16.dp)
            )
        }
    }
}
