/*
 * Turns an item content-type function into a lookup by list index into the items.
 */
package com.qualario.essentials.ui.features.widgets

internal class ContentTypeForIndex(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
