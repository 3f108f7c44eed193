/*
 * Holds four composable lambdas, each drawing one IslandIcon at a fixed size. They are created
 * once with the object, so callers can pass the same instance as slot content.
 */
package com.qualario.essentials.island.plugins.notifications

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.qualario.essentials.R
import com.qualario.essentials.island.ui.components.IslandIcon

internal object ComposableSingletonsNotificationsPlugin {

    val lockIcon: @Composable () -> Unit = {
        IslandIcon(
            res = R.drawable.rounded_lock_24,
            size = 18.dp,
        )
    }

    val copyIcon: @Composable () -> Unit = {
        IslandIcon(
            res = R.drawable.rounded_content_copy_24,
            size = 18.dp,
        )
    }

    /**
     * This check icon is drawn at 22 dp; the next lambda draws the same icon at 20 dp.
     */
    val copiedIconCompact: @Composable () -> Unit = {
        IslandIcon(
            res = R.drawable.rounded_check_24,
            size = 22.dp,
        )
    }

    val copiedIconLine: @Composable () -> Unit = {
        IslandIcon(
            res = R.drawable.rounded_check_24,
            size = 20.dp,
        )
    }

}
