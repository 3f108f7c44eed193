/*
 * Draws one widget app group in a lazy list and lets it be expanded or collapsed. The items list
 * is read by index, the shared expanded set is read and replaced on toggle, and the shown list
 * marks the group as first or last.
 */
package com.qualario.essentials.ui.features.widgets

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class WidgetItemContent(
    private val items: List<Any>,
    private val search: String,
    private val expanded: MutableState<Set<String>>,
    private val onPick: (com.qualario.essentials.ui.features.widgets.WidgetApp) -> Unit,
    private val shown: List<com.qualario.essentials.ui.features.widgets.WidgetApp>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // Every item must be a WidgetApp, or the cast throws.
        val app = items[index] as com.qualario.essentials.ui.features.widgets.WidgetApp
        // The package of the first widget's provider names the whole group in the expanded set.
        val pkg = app.widgets.first().provider.packageName
        // While searching every app group is shown expanded
        val expandedApp = search.isNotEmpty() || pkg in expanded.value
        // The toggle lambda is kept across recompositions until the state object or the package
        // changes.
        val onToggle = remember(expanded, pkg) {
            {
                // The set is replaced, not mutated, so writing the state triggers recomposition.
                expanded.value = if (pkg in expanded.value) expanded.value - pkg
                    else expanded.value + pkg
            }
        }
        WidgetAppGroup(
            app = app,
            expanded = expandedApp,
            onToggle = onToggle,
            onPick = onPick,
            isFirst = app == shown.first(),
            isLast = app == shown.last(),
        )
    }
}
