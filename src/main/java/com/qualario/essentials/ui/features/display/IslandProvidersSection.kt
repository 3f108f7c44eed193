/*
 * Renders the island provider settings: each discovered provider is a toggle row whose checked
 * state comes from the trust store, and turning a row on goes through a pairing sheet before the
 * provider is marked enabled. A single counter, bumped on every resume and after each toggle or
 * pairing attempt, is the key that re-runs discovery and re-reads every row's flag. Tapping a
 * paired provider's row opens its per-app options (launcher only, hide when locked). Pairing and
 * revocation run on the composition's coroutine scope.
 */
package com.qualario.essentials.ui.features.display

import android.widget.Toast
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.qualario.essentials.R
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.island.remote.OvercastLink
import com.qualario.essentials.island.remote.ProviderDiscovery
import com.qualario.essentials.island.remote.ProviderInfo
import com.qualario.essentials.island.remote.ProviderPairing
import com.qualario.essentials.island.remote.ProviderTrustStore
import com.qualario.essentials.ui.core.cards.IconToggleItem
import com.qualario.essentials.ui.core.containers.RoundedCardContainer
import com.qualario.essentials.ui.features.display.sheets.IslandAppOptionsBottomSheet
import com.qualario.essentials.ui.features.display.sheets.IslandProviderPairingSheet
import com.qualario.essentials.utils.HapticUtil
import kotlinx.coroutines.launch

/**
 * Settings list of providers found by [ProviderDiscovery], each with a trust
 * toggle. Enabling a provider opens a pairing bottom sheet. Overcast is
 * offered below the detected providers while it is not among them.
 */
@Composable
fun IslandProvidersSection(onChanged: () -> Unit = {}) {
    val context = LocalContext.current
    val view = LocalView.current
    // Remembered with no key, so the store and its repository are created once per composition and
    // reused across every refresh.
    val trust = remember { ProviderTrustStore(SettingsRepository(context)) }
    var refresh by remember { mutableIntStateOf(0) }

    // Each resume bumps the counter, so providers installed, removed or changed while the screen
    // was in the background appear on return; the pause callback has nothing to undo.
    LifecycleResumeEffect(Unit) {
        refresh++
        onPauseOrDispose { }
    }

    // Discovery runs synchronously during composition, but only when the counter changes.
    val providers = remember(refresh) { ProviderDiscovery.query(context) }
    // The Overcast shortcut is hidden once any discovered provider has this package name.
    val showOvercast = providers.none { it.packageName == OvercastLink.PACKAGE }

    // While this is non-null, the pairing sheet is shown for that provider.
    var pending by remember { mutableStateOf<ProviderInfo?>(null) }
    var busy by remember { mutableStateOf(false) }
    // While this is non-null, the per-app options sheet is shown for that paired provider.
    var options by remember { mutableStateOf<ProviderInfo?>(null) }
    val scope = rememberCoroutineScope()

    Text(
        text = stringResource(R.string.island_providers_title),
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(start = 8.dp)
    )

    RoundedCardContainer(
        cornerRadius = 24.dp,
        spacing = 2.dp
    ) {
        // Each row's checked state is keyed on the counter, so switching a row on still shows it
        // off after the bump, because the store is not enabled until pairing succeeds.
        providers.forEach { info ->
            val paired = remember(refresh, info.packageName) { trust.isEnabled(info.packageName) }
            IconToggleItem(
                title = info.label,
                iconBitmap = ProviderAppIcon(info.packageName),
                description = info.description,
                isChecked = paired,
                onCheckedChange = { enabled ->
                    HapticUtil.performVirtualKeyHaptic(view)
                    if (enabled) {
                        pending = info // pair first; enable only after pairing succeeds
                    } else {
                        // Local trust is dropped at once; the revocation call runs afterwards and
                        // its result is not awaited or checked.
                        trust.disable(info.packageName)
                        scope.launch { ProviderPairing.revoke(context, info) }
                    }
                    refresh++
                    onChanged()
                },
                onClick = if (paired) ({ options = info }) else null,
                onSettingsClick = { ProviderDiscovery.openSettings(context, info) }
            )
        }

        // The row has no toggle: tapping it opens Overcast if it is installed, otherwise its
        // install page.
        if (showOvercast) {
            IconToggleItem(
                iconRes = R.drawable.rounded_partly_cloudy_day_24,
                title = stringResource(R.string.app_overcast),
                showToggle = false,
                onClick = {
                    HapticUtil.performVirtualKeyHaptic(view)
                    if (OvercastLink.isInstalled(context)) {
                        OvercastLink.openApp(context)
                    } else {
                        OvercastLink.openInstallPage(context)
                    }
                }
            )
        }
    }

    options?.let { info ->
        IslandAppOptionsBottomSheet(info.packageName, info.label) { options = null; onChanged() }
    }

    // The sheet ignores dismissal while busy, so it stays open until the grant coroutine finishes.
    pending?.let { info ->
        IslandProviderPairingSheet(
            info = info,
            busy = busy,
            onConfirm = {
                // Grant access, then enable the provider.
                busy = true
                scope.launch {
                    val ok = ProviderPairing.grant(context, info)
                    // Both the grant and the trust-store enable must succeed; if either fails, the
                    // sheet stays open with a toast so the user can retry.
                    if (ok && trust.enable(context, info.packageName)) {
                        pending = null
                    } else {
                        Toast.makeText(context, R.string.island_provider_pair_failed, Toast.LENGTH_SHORT).show()
                    }
                    // These steps run on both success and failure, so the sheet is re-enabled and
                    // every row re-reads the store.
                    busy = false
                    refresh++
                    onChanged()
                }
            },
            onDismiss = { if (!busy) pending = null }
        )
    }

}
