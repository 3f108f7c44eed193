/*
 * Keys every item position with Long.MIN_VALUE, after indexing items so bad positions throw.
 */
package com.qualario.essentials.services.widgets

class FavoritesItemKey(private val items: List<Any>) : (Int) -> Long {
    override fun invoke(p1: Int): Long {
        items[p1]
        // Long.MIN_VALUE marks the item id as unspecified
        return Long.MIN_VALUE
    }
}
