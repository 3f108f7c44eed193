/*
 * Maps an index to itemKey of that filteredApps element; bad indexes throw.
 */
package com.qualario.essentials.ui.core.sheets

internal class ItemKeyAt(
    private val itemKey: (Any) -> Any,
    private val filteredApps: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int) = itemKey(filteredApps[index])
}
