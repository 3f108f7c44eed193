/*
 * Maps an index to itemContentType of that filteredApps element, which may be null.
 */
package com.qualario.essentials.ui.core.sheets

internal class ItemContentTypeAt(
    private val itemContentType: (Any) -> Any?,
    private val filteredApps: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int) = itemContentType(filteredApps[index])
}
