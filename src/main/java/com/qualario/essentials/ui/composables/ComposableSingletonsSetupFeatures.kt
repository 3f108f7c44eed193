/*
 * Supplies fixed composable content for UI slots: an empty box body, a small theme-coloured
 * spinner and a search icon for animated-visibility slots, and a clear icon. None of them reads
 * outside state or takes arguments.
 */
package com.qualario.essentials.ui.composables

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Clear
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.qualario.essentials.R

/**
 * Stateless Composable lambdas used in SetupFeatures.
 *
 * Each lambda is held as a single instance, so the same reference is passed to its slot
 * on every recomposition.
 */
internal val PullToRefreshBoxEmptyContent: @Composable BoxScope.() -> Unit = {}

/**
 * The spinner is 20 dp, a little smaller than the 24 dp search icon. Its colour is read from the
 * theme's primary colour during composition, so it follows theme changes.
 */
internal val AnimatedProgressIndicatorContent: @Composable AnimatedVisibilityScope.() -> Unit = {
    androidx.compose.material3.CircularProgressIndicator(
        modifier = Modifier.size(20.dp),
        strokeWidth = 2.dp,
        color = MaterialTheme.colorScheme.primary
    )
}

/**
 * The icon and its description both come from resources, so the label follows the app's
 * localisation. The AnimatedVisibilityScope receiver is never used; it only gives the lambda the
 * type that animated-visibility content slots expect.
 */
internal val AnimatedSearchIconContent: @Composable AnimatedVisibilityScope.() -> Unit = {
    androidx.compose.material3.Icon(
        painter = painterResource(R.drawable.rounded_search_24),
        contentDescription = stringResource(R.string.label_search_content_description),
        modifier = Modifier.size(24.dp)
    )
}

/**
 * This one uses a Material vector instead of a drawable, and its description is a literal string.
 * With no receiver, it fits plain composable slots.
 */
internal val ClearSearchIconContent: @Composable () -> Unit = {
    androidx.compose.material3.Icon(
        imageVector = Icons.Rounded.Clear,
        contentDescription = "Clear search"
    )
}
