/*
 * Shows a full-width stacked action card for the watch face promo whose action button calls the
 * WatchViewModel's openWatchfacePlayStoreOnWatch with the current context.
 */
package com.qualario.essentials.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import com.qualario.essentials.R
import com.qualario.essentials.viewmodels.WatchViewModel

/**
 * When no watchViewModel is passed, viewModel() supplies the instance scoped to the nearest
 * ViewModelStoreOwner, so callers can inject a shared one instead.
 */
@Composable
fun EssentialsWatchfacePromoContent(
    modifier: Modifier = Modifier,
    watchViewModel: WatchViewModel = viewModel()
) {
    // The context is read here during composition because LocalContext.current cannot be read
    // inside the non-composable click lambda.
    val context = LocalContext.current
    
    StackedActionCard(
        icon = R.drawable.rounded_watch_24,
        title = stringResource(R.string.watchface_promo_step3_title),
        description = stringResource(R.string.watchface_promo_step3_desc),
        actionText = stringResource(R.string.watchface_promo_step3_action),
        onActionClick = {
            watchViewModel.openWatchfacePlayStoreOnWatch(context)
        },
        modifier = modifier.fillMaxWidth(),
        actionIcon = R.drawable.rounded_open_in_new_24
    )
}
