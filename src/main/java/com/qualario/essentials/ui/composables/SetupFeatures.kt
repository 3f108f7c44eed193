/*
 * The Essentials tab: a search field over the feature list. With an empty query it lists the
 * features of FeatureRegistry that belong on the main screen, grouped by category, each as a
 * FeatureCard whose switch calls the feature's onToggle and whose click runs its onClick. A query
 * goes to MainViewModel.onSearchQueryChanged and its results, after the permissions that match it,
 * replace the list. A long press pins a feature to the favourites, listed first in the user's
 * order, which their sheet rearranges; in translation mode it opens the translation menu of the
 * title instead, and titles show their translation edits. Pulling down, or coming back to the
 * screen, re-reads the permission and feature state (MainViewModel.check). Under each category,
 * and at the end, the tools section offers its quick device settings (HoryvoToolsSection).
 */
package com.qualario.essentials.ui.composables

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.qualario.essentials.R
import com.qualario.essentials.domain.model.Feature
import com.qualario.essentials.domain.registry.FeatureRegistry
import com.qualario.essentials.services.tiles.QsTileRegistry
import com.qualario.essentials.translation.TranslationManager
import com.qualario.essentials.translation.ui.TranslatableTextMenu
import com.qualario.essentials.translation.ui.TranslationFocusOutline
import com.qualario.essentials.ui.core.cards.FeatureCard
import com.qualario.essentials.ui.core.sheets.ReorderFavoritesBottomSheet
import com.qualario.essentials.ui.features.freeze.FrozenAppsSearchResultCard
import com.qualario.essentials.ui.features.permissions.PermissionsSearchResultCard
import com.qualario.essentials.ui.features.tiles.QSTilesSearchResultCard
import com.qualario.essentials.utils.PermissionUIHelper
import com.qualario.essentials.utils.HapticUtil
import com.qualario.essentials.viewmodels.MainViewModel

@Composable
fun SetupFeatures(viewModel: MainViewModel, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    var query by rememberSaveable { mutableStateOf("") }
    val isRefreshing = remember { mutableStateOf(false) }
    val shouldResetRefreshing = remember { mutableStateOf(false) }
    var showReorderSheet by remember { mutableStateOf(false) }
    if (showReorderSheet) {
        ReorderFavoritesBottomSheet(viewModel, onDismissRequest = { showReorderSheet = false })
    }

    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) viewModel.check(context)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        SetupFeaturesLifecycleDisposable(lifecycleOwner, observer)
    }
    DisposableEffect(viewModel) {
        // A changed setting (for instance the developer options that show unsupported or legacy
        // features) refreshes the list.
        val developerPrefs = viewModel.settingsRepository.prefs
        val listener = android.content.SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            viewModel.check(context)
        }
        developerPrefs.registerOnSharedPreferenceChangeListener(listener)
        SetupFeaturesPrefsDisposable(developerPrefs, listener)
    }
    LaunchedEffect(shouldResetRefreshing.value) {
        if (shouldResetRefreshing.value) resetRefreshingAfterDelay(isRefreshing, shouldResetRefreshing)
    }

    PullToRefreshBox(
        isRefreshing = isRefreshing.value,
        onRefresh = {
            isRefreshing.value = true
            viewModel.check(context)
            shouldResetRefreshing.value = true
        },
        modifier = modifier.fillMaxSize()
    ) {
        LazyColumn(
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            item {
                OutlinedTextField(
                    value = query,
                    onValueChange = {
                        query = it
                        viewModel.onSearchQueryChanged(it, context)
                    },
                    placeholder = { Text(stringResource(R.string.search_placeholder)) },
                    leadingIcon = {
                        Box {
                            AnimatedVisibility(viewModel.isSearching.value, content = AnimatedProgressIndicatorContent)
                            AnimatedVisibility(!viewModel.isSearching.value, content = AnimatedSearchIconContent)
                        }
                    },
                    trailingIcon = {
                        if (query.isNotEmpty()) {
                            IconButton(
                                onClick = {
                                    query = ""
                                    viewModel.onSearchQueryChanged("", context)
                                },
                                content = ClearSearchIconContent
                            )
                        }
                    },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
            }
            if (query.isNotBlank()) {
                item(key = "permissions") {
                    PermissionsSearchResultCard(
                        permissions = PermissionUIHelper.searchPermissions(context, query, viewModel),
                        viewModel = viewModel
                    )
                }
                item(key = "frozen_apps") { FrozenAppsSearchResultCard(query, viewModel) }
                // Quick Settings tiles
                val tiles = QsTileRegistry.tiles.filter { context.getString(it.titleRes).contains(query.trim(), ignoreCase = true) }
                if (tiles.isNotEmpty()) {
                    item(key = "qs_tiles") {
                        QSTilesSearchResultCard(tiles, onViewAll = {
                            FeatureRegistry.find("Quick settings tiles")?.onClick(context, viewModel)
                        })
                    }
                }
                items(viewModel.searchResults.value) { result ->
                    FeatureCard(
                        title = stringResource(result.feature.titleRes),
                        isEnabled = result.feature.isEnabled(viewModel),
                        onToggle = { result.feature.onToggle(viewModel, context, it) },
                        iconRes = result.feature.iconRes,
                        description = stringResource(result.setting?.titleRes ?: result.permission?.titleRes ?: result.feature.descriptionRes),
                        showToggle = false,
                        onClick = { result.feature.onClick(context, viewModel) }
                    )
                }
            } else {
                val favorites = viewModel.pinnedFeatureIds.value.mapNotNull(FeatureRegistry::find)
                if (favorites.isNotEmpty()) {
                    item(key = "header_favorites") {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                text = stringResource(R.string.label_favorites),
                                style = MaterialTheme.typography.titleSmall,
                                color = MaterialTheme.colorScheme.primary,
                                modifier = Modifier.padding(start = 4.dp).weight(1f)
                            )
                            IconButton(onClick = { showReorderSheet = true }) {
                                Icon(
                                    painterResource(R.drawable.rounded_drag_handle_24),
                                    contentDescription = stringResource(R.string.favorites_reorder_title)
                                )
                            }
                        }
                    }
                    items(favorites, key = { "favorite_" + it.id }) { feature -> SetupFeatureCard(feature, viewModel) }
                }
                val groups = FeatureRegistry.allFeatures
                    .filter { it.isVisibleInMain && it.parentFeature == null }
                    .filter { viewModel.isEnableUnsupportedFeatures.value || it.isDeviceSupported(context) }
                    .groupBy { it.category }
                groups.forEach { (category, features) ->
                    item(key = "header_$category") {
                        Text(
                            text = category,
                            style = MaterialTheme.typography.titleSmall,
                            color = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.padding(top = 8.dp, start = 4.dp)
                        )
                    }
                    items(features, key = Feature::id) { feature -> SetupFeatureCard(feature, viewModel) }
                    item(key = "tools_$category") { HoryvoToolsSection(category) }
                }
                item(key = "tools_device") { HoryvoToolsSection("Device tools") }
            }
        }
    }
}

@Composable
private fun SetupFeatureCard(feature: Feature, viewModel: MainViewModel) {
    val context = LocalContext.current
    val view = LocalView.current
    // In translation mode the long press opens the translation menu instead of pinning.
    val translating by TranslationManager.isTranslationModeEnabled()
    var translationMenu by remember { mutableStateOf(false) }
    val title = TranslationManager.getOverriddenText(context, feature.titleRes)
    TranslationFocusOutline(visible = translating) { FeatureCard(
        title = title,
        isEnabled = feature.isEnabled(viewModel),
        onToggle = { feature.onToggle(viewModel, context, it) },
        iconRes = feature.iconRes,
        description = TranslationManager.getOverriddenText(context, feature.descriptionRes),
        showToggle = feature.showToggle,
        enabled = feature.isToggleEnabled(viewModel, context),
        onClick = { feature.onClick(context, viewModel) },
        onLongClick = {
            HapticUtil.performHeavyHaptic(view)
            if (translating) translationMenu = true else viewModel.togglePinFeature(feature.id)
        }
    ) }
    TranslatableTextMenu(translationMenu, { translationMenu = false }, feature.titleRes, title, feature.descriptionRes)
}
