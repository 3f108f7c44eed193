/*
 * Unfreezes an app picked from the search results, then runs the search again so the result lists
 * reflect its new state. The caller passes in every result state and feature flag, and they go
 * straight through to performSearch with the current query text read from queryState. The unfreeze
 * and the view model refresh both run before the search starts, so the new search sees the changed
 * freeze state.
 */
package com.qualario.essentials.ui.activities

import android.content.Context
import androidx.compose.runtime.MutableState
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.domain.model.PixelSearchResultItem
import com.qualario.essentials.domain.registry.QSTileInfo
import com.qualario.essentials.utils.FreezeManager
import com.qualario.essentials.viewmodels.MainViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Parameter order differs from performSearch's, which takes context and repository together after
 * isAppsEnabled, so the call below reorders them.
 */
internal fun unfreezeAndSearch(
    context: Context,
    app: PixelSearchResultItem.AppItem,
    viewModel: MainViewModel,
    queryState: MutableState<String>,
    scope: CoroutineScope,
    appResultsState: MutableState<List<PixelSearchResultItem.AppItem>>,
    contactResultsState: MutableState<List<PixelSearchResultItem.ContactItem>>,
    mediaResultsState: MutableState<List<PixelSearchResultItem.FileItem>>,
    fileResultsState: MutableState<List<PixelSearchResultItem.FileItem>>,
    systemSettingResultsState: MutableState<List<PixelSearchResultItem.SystemSettingItem>>,
    settingResultsState: MutableState<List<PixelSearchResultItem.SettingItem>>,
    matchingQsTilesState: MutableState<List<QSTileInfo>>,
    shortcutResultsState: MutableState<List<PixelSearchResultItem.ShortcutItem>>,
    isSearchingState: MutableState<Boolean>,
    isAppsEnabled: Boolean,
    repository: SettingsRepository,
    isContactsEnabled: Boolean,
    isMediaEnabled: Boolean,
    isFilesEnabled: Boolean,
    isSettingsEnabled: Boolean,
    isShortcutsEnabled: Boolean
) {
    // Unfreezing must come first, because the refresh and the search that follow read the changed
    // freeze state.
    FreezeManager.unfreezeApp(context, app.packageName)
    viewModel.refreshFreezePickedApps(context, true)
    // Re-run the current query so the unfrozen app shows up with its new state
    performSearch(
        scope,
        appResultsState,
        contactResultsState,
        mediaResultsState,
        fileResultsState,
        systemSettingResultsState,
        settingResultsState,
        matchingQsTilesState,
        shortcutResultsState,
        isSearchingState,
        isAppsEnabled,
        context,
        repository,
        isContactsEnabled,
        isMediaEnabled,
        isFilesEnabled,
        isSettingsEnabled,
        isShortcutsEnabled,
        queryState.value
    )
}
