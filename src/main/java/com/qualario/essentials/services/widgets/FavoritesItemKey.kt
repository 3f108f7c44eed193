/*
 * Keys every item position with Long.MIN_VALUE, after indexing items so bad positions throw.
 */
package com.qualario.essentials.services.widgets

class FavoritesItemKey(private val items: List<Any>) : (Int) -> Long {
    override fun invoke(index: Int): Long {
        items[index]
        // Long.MIN_VALUE marks the item id as unspecified
        return Long.MIN_VALUE
    }
}
