/*
 * Looks up the item at an index and applies the wrapped key function to it.
 */
package com.qualario.essentials.ui.ime

class IndexedItemKey(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
