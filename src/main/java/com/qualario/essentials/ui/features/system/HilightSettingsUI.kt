/*
 * The Hilight settings screen. It asks HilightController whether the lights can be used, again
 * each time the screen resumes and when the Shizuku binder arrives; on a phone without them (or
 * without the shell) it says so, else it shows the switches of Hilight notifications and Hilight
 * live progress.
 */
package com.qualario.essentials.ui.features.system

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.qualario.essentials.R
import com.qualario.essentials.domain.registry.FeatureRegistry
import com.qualario.essentials.ui.core.cards.FeatureCard
import com.qualario.essentials.viewmodels.MainViewModel
import rikka.shizuku.Shizuku

@Composable
fun HilightSettingsUI(viewModel: MainViewModel) {
    val context = LocalContext.current
    var available by remember { mutableStateOf<Boolean?>(null) }
    var checks by remember { mutableIntStateOf(0) }
    LaunchedEffect(checks) { available = isHilightAvailable() }
    DisposableEffect(Unit) {
        val listener = Shizuku.OnBinderReceivedListener { checks++ }
        Shizuku.addBinderReceivedListener(listener)
        HilightStatusListenerDisposable(listener)
    }
    LifecycleResumeEffect(Unit) {
        checks++
        HilightStatusPauseOrDispose(this)
    }
    when (available) {
        false -> Text(stringResource(R.string.hilight_unsupported), style = MaterialTheme.typography.bodyLarge)
        true -> listOf("Hilight notifications", "Hilight live progress").mapNotNull(FeatureRegistry::find).forEach { feature ->
            FeatureCard(
                title = stringResource(feature.titleRes),
                iconRes = feature.iconRes,
                isEnabled = feature.isEnabled(viewModel),
                onToggle = { feature.onToggle(viewModel, context, it) },
                description = stringResource(feature.descriptionRes),
                enabled = feature.isToggleEnabled(viewModel, context),
                onClick = {}
            )
        }
        null -> Unit
    }
}
