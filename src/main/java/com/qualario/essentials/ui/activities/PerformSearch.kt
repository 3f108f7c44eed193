/*
 * Runs one query of the search-results screen over every source it has switched on and publishes
 * each source's hits into its own state: installed apps (frozen ones included), contacts, media
 * and files (FileSearchUtil), pages of the system settings, this app's features and settings
 * (SearchRegistry), this app's Quick Settings tiles (from its manifest) and other apps' launcher
 * shortcuts. Apps, contacts, settings pages, tiles and shortcuts are matched and ordered by
 * FileSearchUtil.rank, then by name; the features keep SearchRegistry's order. A blank query clears
 * every list. The sources are read on the IO dispatcher; the states are written on the caller's.
 */
package com.qualario.essentials.ui.activities

import android.content.Context
import android.content.Intent
import android.content.pm.LauncherApps
import android.content.pm.PackageManager
import android.os.Process
import android.provider.ContactsContract
import android.provider.Settings
import android.service.quicksettings.TileService
import androidx.compose.runtime.MutableState
import com.qualario.essentials.R
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.domain.model.AppPermission
import com.qualario.essentials.domain.model.PixelSearchResultItem
import com.qualario.essentials.domain.registry.QSTileInfo
import com.qualario.essentials.domain.registry.SearchRegistry
import com.qualario.essentials.utils.FileSearchUtil
import com.qualario.essentials.utils.FreezeManager
import com.qualario.essentials.viewmodels.MainViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The system settings pages the search offers: title and the intent action that opens the page. */
private val systemSettingPages = listOf(
    R.string.pixel_search_system_wifi to Settings.ACTION_WIFI_SETTINGS,
    R.string.pixel_search_system_bluetooth to Settings.ACTION_BLUETOOTH_SETTINGS,
    R.string.pixel_search_system_display to Settings.ACTION_DISPLAY_SETTINGS,
    R.string.pixel_search_system_sound to Settings.ACTION_SOUND_SETTINGS,
    R.string.pixel_search_system_battery to Intent.ACTION_POWER_USAGE_SUMMARY,
    R.string.pixel_search_system_apps to Settings.ACTION_APPLICATION_SETTINGS,
    R.string.pixel_search_system_location to Settings.ACTION_LOCATION_SOURCE_SETTINGS,
    R.string.pixel_search_system_security to Settings.ACTION_SECURITY_SETTINGS,
    R.string.pixel_search_system_accessibility to Settings.ACTION_ACCESSIBILITY_SETTINGS,
    R.string.pixel_search_system_developer to Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS
)

/**
 * Starts the search for [query] in [scope] and returns its job. The apps, contacts, media, files,
 * shortcuts and settings flags switch each source; the settings flag covers the system pages, the
 * features and the tiles. [isSearchingState] is true while the job runs.
 */
internal fun performSearch(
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
    context: Context,
    repository: SettingsRepository,
    isContactsEnabled: Boolean,
    isMediaEnabled: Boolean,
    isFilesEnabled: Boolean,
    isSettingsEnabled: Boolean,
    isShortcutsEnabled: Boolean,
    query: String
): Job = scope.launch {
    val blank = query.isBlank()
    isSearchingState.value = !blank
    val apps = io(isAppsEnabled && !blank) { searchApps(context, query) }
    updateAppResults(apps, appResultsState)
    val contacts = io(isContactsEnabled && !blank) { searchContacts(context, query) }
    updateContactResults(contacts, contactResultsState)
    val files = withContext(Dispatchers.IO) {
        if (blank) FileSearchUtil.FileSearchResults(emptyList(), emptyList())
        else FileSearchUtil.search(context, query, isMediaEnabled, isFilesEnabled)
    }
    updateMediaResults(files, mediaResultsState)
    fileResultsState.value = files.fileItems
    systemSettingResultsState.value = io(isSettingsEnabled && !blank) {
        ranked(systemSettingPages.map { (res, action) -> PixelSearchResultItem.SystemSettingItem(res, context.getString(res), action) }, query) { it.title }
    }
    settingResultsState.value = io(isSettingsEnabled && !blank) {
        SearchRegistry.search(
            context,
            query,
            repository.getBoolean(MainViewModel.KEY_ENABLE_UNSUPPORTED_FEATURES),
            repository.getBoolean(MainViewModel.KEY_SHOW_LEGACY_FEATURES)
        ).map { result ->
            val titleRes = result.setting?.titleRes ?: result.feature.titleRes
            PixelSearchResultItem.SettingItem(result, if (titleRes == 0) result.feature.id else context.getString(titleRes))
        }
    }
    matchingQsTilesState.value = io(isSettingsEnabled && !blank) { searchTiles(context, query) }
    shortcutResultsState.value = io(isShortcutsEnabled && !blank) { searchShortcuts(context, query) }
    isSearchingState.value = false
}

/** [block] on the IO dispatcher when [enabled], else an empty list. */
private suspend fun <T> io(enabled: Boolean, block: () -> List<T>): List<T> =
    if (enabled) withContext(Dispatchers.IO) { block() } else emptyList()

/** The items whose [title] matches [query], best match first, then by title. */
private fun <T> ranked(items: List<T>, query: String, title: (T) -> String): List<T> =
    items.mapNotNull { item -> FileSearchUtil.rank(title(item), query)?.let { it to item } }
        .sortedWith(compareBy({ it.first }, { title(it.second).lowercase() }))
        .map { it.second }

/** Apps that have a launcher entry, and frozen apps, whose label matches. */
private fun searchApps(context: Context, query: String): List<PixelSearchResultItem.AppItem> {
    val pm = context.packageManager
    val apps = pm.getInstalledApplications(PackageManager.MATCH_DISABLED_COMPONENTS).mapNotNull { info ->
        val label = pm.getApplicationLabel(info).toString()
        if (FileSearchUtil.rank(label, query) == null) return@mapNotNull null
        val frozen = FreezeManager.isAppFrozen(context, info.packageName)
        if (!frozen && pm.getLaunchIntentForPackage(info.packageName) == null) return@mapNotNull null
        PixelSearchResultItem.AppItem(info.packageName, label, frozen)
    }
    return ranked(apps, query) { it.title }
}

/** Contacts whose display name matches; none without the contacts permission. */
private fun searchContacts(context: Context, query: String): List<PixelSearchResultItem.ContactItem> {
    if (!AppPermission.READ_CONTACTS.isGranted(context)) return emptyList()
    val contacts = mutableListOf<PixelSearchResultItem.ContactItem>()
    runCatching {
        context.contentResolver.query(
            ContactsContract.Contacts.CONTENT_URI,
            arrayOf(ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.DISPLAY_NAME_PRIMARY),
            "${ContactsContract.Contacts.DISPLAY_NAME_PRIMARY} LIKE ?",
            arrayOf("%${query.trim()}%"),
            null
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                val name = cursor.getString(2) ?: continue
                contacts += PixelSearchResultItem.ContactItem(ContactsContract.Contacts.getLookupUri(cursor.getLong(0), cursor.getString(1)), name)
            }
        }
    }
    return ranked(contacts, query) { it.title }
}

/** This app's tile services, as its manifest declares them, whose label matches. */
private fun searchTiles(context: Context, query: String): List<QSTileInfo> {
    val tiles = context.packageManager
        .queryIntentServices(Intent(TileService.ACTION_QS_TILE).setPackage(context.packageName), 0)
        .mapNotNull { it.serviceInfo }
        .filter { it.labelRes != 0 }
        .map { QSTileInfo(it.labelRes, it.iconResource) }
    return ranked(tiles, query) { context.getString(it.titleRes) }
}

/** Other apps' shortcuts whose short label matches; none unless this app may host shortcuts. */
private fun searchShortcuts(context: Context, query: String): List<PixelSearchResultItem.ShortcutItem> {
    val launcherApps = context.getSystemService(LauncherApps::class.java) ?: return emptyList()
    val shortcuts = runCatching {
        if (!launcherApps.hasShortcutHostPermission()) return emptyList()
        val flags = LauncherApps.ShortcutQuery.FLAG_MATCH_DYNAMIC or LauncherApps.ShortcutQuery.FLAG_MATCH_MANIFEST or
            LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED
        launcherApps.getShortcuts(LauncherApps.ShortcutQuery().setQueryFlags(flags), Process.myUserHandle()).orEmpty()
    }.getOrDefault(emptyList())
    val items = shortcuts.mapNotNull { info ->
        info.shortLabel?.toString()?.let { PixelSearchResultItem.ShortcutItem(info.`package`, info.id, it) }
    }
    return ranked(items, query) { it.title }
}
