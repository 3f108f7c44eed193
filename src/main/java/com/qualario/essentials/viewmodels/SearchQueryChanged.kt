/*
 * Waits 300 ms, then queries SearchRegistry with the query and the unsupported and legacy feature
 * flags, and on the main dispatcher publishes the results and clears the searching flag.
 */
package com.qualario.essentials.viewmodels

import android.content.Context

import com.qualario.essentials.domain.registry.SearchRegistry

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun MainViewModel.searchQueryChanged(context: Context, query: String) {
    // debounce search
    delay(300)
    val results = SearchRegistry.search(
        context,
        query,
        isEnableUnsupportedFeatures.value,
        isShowLegacyFeatures.value
    )
    withContext(Dispatchers.Main) {
        searchResults.value = results
        isSearching.value = false
    }
}
