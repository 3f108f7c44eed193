/*
 * The base of every entry in the feature list. One constructor serves all the call forms the
 * registry classes use: positional `(key, supportedDevicesRes, titleRes, descriptionRes, iconRes)`
 * and named arguments under several synonyms. The synonyms are folded into single properties:
 * id (id or key), descriptionRes (descriptionRes, descRes or summaryRes), category (category,
 * launcherCategory, else parentFeature), searchKeywords (searchKeywords, keywords and
 * additionalKeywords), searchSettings (searchSettings, relatedSettings and searchTerms) and
 * permissionKeys (permissionKeys and permissions, plus ACCESSIBILITY when requiresAccessibility
 * is set). Resource parameters use 0 for "none". A click opens FeatureSettingsActivity for the
 * feature id unless a subclass overrides onClick.
 */
package com.qualario.essentials.domain.model

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.qualario.essentials.viewmodels.MainViewModel

abstract class Feature(
    key: String = "",
    val supportedDevicesRes: Int = 0,
    val titleRes: Int = 0,
    descriptionRes: Int = 0,
    val iconRes: Int = 0,
    id: String = "",
    descRes: Int = 0,
    summaryRes: Int = 0,
    val colorRes: Int = 0,
    val sortOrder: Int = 0,
    category: String = "",
    val categoryRes: Int = 0,
    launcherCategory: String = "",
    val parentFeature: String? = null,
    val aboutDescription: Int = 0,
    searchKeywords: List<String> = emptyList(),
    keywords: List<String> = emptyList(),
    additionalKeywords: List<String> = emptyList(),
    searchSettings: List<SearchSetting> = emptyList(),
    relatedSettings: List<SearchSetting> = emptyList(),
    searchTerms: List<SearchSetting> = emptyList(),
    permissionKeys: List<String> = emptyList(),
    permissions: List<String> = emptyList(),
    val lastFunctionalRes: Int = 0,
    val keywordRes: Int = 0,
    val tileLabelRes: Int = 0,
    val tagRes: Int = 0,
    val extraTagRes: Int = 0,
    val badgeRes: Int = 0,
    val extraButtonRes: Int = 0,
    val disableNotice: Int? = null,
    val showToggle: Boolean = true,
    val isVisibleInMain: Boolean = true,
    val isCustomContent: Boolean = false,
    val hasSettings: Boolean = false,
    val autoNavigateToSettings: Boolean = false,
    val isServiceToggle: Boolean = false,
    val hasExtraButton: Boolean = false,
    val isPremium: Boolean = false,
    val isNew: Boolean = false,
    val isPro: Boolean = false,
    val isHidden: Boolean = false,
    val showPhone: Boolean = true,
    val showWatch: Boolean = true,
    val requiresPermission: Boolean = false,
    val requiresAccessibility: Boolean = false,
    val searchable: Boolean = true
) {
    /** The stable key of the feature; FeatureSettingsActivity and the favourites look it up. */
    val id: String = id.ifEmpty { key }

    /** The first of descriptionRes, descRes and summaryRes that is not 0. */
    val descriptionRes: Int = listOf(descriptionRes, descRes, summaryRes).firstOrNull { it != 0 } ?: 0

    /**
     * The group the main screen lists the feature under: category, else launcherCategory, else the
     * parent feature's key (the watch entries), else empty for an ungrouped entry.
     */
    val category: String = category.ifEmpty { launcherCategory }.ifEmpty { parentFeature.orEmpty() }

    /** All search keywords of the feature, without repeats. */
    val searchKeywords: List<String> = (searchKeywords + keywords + additionalKeywords).distinct()

    /** The settings inside the feature that search can point at. */
    val searchSettings: List<SearchSetting> = searchSettings + relatedSettings + searchTerms

    /**
     * Keys of the [AppPermission] values the feature needs (names such as "ACCESSIBILITY").
     * Subclasses whose needs depend on a setting override this with a getter.
     */
    open val permissionKeys: List<String> =
        (permissionKeys + permissions + if (requiresAccessibility) listOf("ACCESSIBILITY") else emptyList())
            .distinct()

    /** The title string resource, under the name the widgets read. */
    val title: Int
        get() = titleRes

    abstract fun isEnabled(viewModel: MainViewModel): Boolean

    abstract fun onToggle(viewModel: MainViewModel, context: Context, enabled: Boolean)

    /** Whether the switch can be used now; true unless a subclass gates it on permissions. */
    open fun isToggleEnabled(viewModel: MainViewModel, context: Context): Boolean = true

    /**
     * Opens FeatureSettingsActivity with the extra "feature" set to [id]. The activity is named by
     * class name, so this compiles before that activity exists. A context that is not an Activity
     * gets FLAG_ACTIVITY_NEW_TASK.
     */
    open fun onClick(context: Context, viewModel: MainViewModel) {
        val intent = Intent()
            .setClassName(context, FEATURE_SETTINGS_ACTIVITY)
            .putExtra("feature", id)
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /** Whether this device can run the feature; true unless a subclass checks the hardware. */
    open fun isDeviceSupported(context: Context): Boolean = true

    private companion object {
        const val FEATURE_SETTINGS_ACTIVITY = "com.qualario.essentials.FeatureSettingsActivity"
    }
}
