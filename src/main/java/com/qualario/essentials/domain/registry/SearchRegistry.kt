/*
 * Searches the features of FeatureRegistry. A query (trimmed, case ignored) is matched against each
 * feature's title, keywords, description and the titles of the permissions it needs, which gives
 * at most one result per feature (its best match), and against each of its search settings, which
 * gives one result per matching setting. Results come best match first (see
 * SearchResult.MatchType), then by title. A blank query gives no results.
 */
package com.qualario.essentials.domain.registry

import android.content.Context
import com.qualario.essentials.domain.model.AppPermission
import com.qualario.essentials.domain.model.Feature
import com.qualario.essentials.domain.model.SearchResult
import com.qualario.essentials.domain.model.SearchResult.MatchType

object SearchRegistry {
    /**
     * Features that are not searchable are skipped. Features marked hidden (the legacy ones) are
     * searched only when [showLegacy] is true, and features this device does not support only when
     * [enableUnsupported] is true. Reads strings through [context], so any thread may call it.
     */
    fun search(
        context: Context,
        query: String,
        enableUnsupported: Boolean,
        showLegacy: Boolean
    ): List<SearchResult> {
        val needle = query.trim().lowercase()
        if (needle.isEmpty()) return emptyList()

        val results = mutableListOf<Pair<String, SearchResult>>()
        for (feature in FeatureRegistry.allFeatures) {
            if (!feature.searchable) continue
            if (feature.isHidden && !showLegacy) continue
            if (!enableUnsupported && !feature.isDeviceSupported(context)) continue

            val title = text(context, feature.titleRes)
            featureMatch(context, feature, title.lowercase(), needle)?.let { results += title to it }
            for (setting in feature.searchSettings) {
                val haystack = listOf(text(context, setting.titleRes), text(context, setting.descriptionRes)) +
                    setting.keywords
                if (haystack.any { it.lowercase().contains(needle) }) {
                    results += title to SearchResult(feature, MatchType.SETTING, setting = setting)
                }
            }
        }
        return results
            .sortedWith(compareBy({ it.second.matchType.ordinal }, { it.first.lowercase() }))
            .map { it.second }
    }

    private fun featureMatch(context: Context, feature: Feature, title: String, needle: String): SearchResult? {
        val type = when {
            title == needle -> MatchType.TITLE_EXACT
            title.startsWith(needle) -> MatchType.TITLE_PREFIX
            title.split(' ', '-').any { it.startsWith(needle) } -> MatchType.TITLE_WORD
            title.contains(needle) -> MatchType.TITLE
            feature.searchKeywords.any { it.lowercase().contains(needle) } -> MatchType.KEYWORD
            text(context, feature.descriptionRes).lowercase().contains(needle) -> MatchType.DESCRIPTION
            else -> null
        }
        if (type != null) return SearchResult(feature, type)
        val permission = feature.permissionKeys
            .mapNotNull { AppPermission.fromKey(it) }
            .firstOrNull { text(context, it.titleRes).lowercase().contains(needle) }
            ?: return null
        return SearchResult(feature, MatchType.PERMISSION, permission = permission)
    }

    private fun text(context: Context, res: Int): String = if (res == 0) "" else context.getString(res)
}
