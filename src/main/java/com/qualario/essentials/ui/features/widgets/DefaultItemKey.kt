/*
 * Supplies a key function that returns null for every item.
 */
package com.qualario.essentials.ui.features.widgets

object DefaultItemKey : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
