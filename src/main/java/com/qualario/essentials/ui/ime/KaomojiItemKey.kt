/*
 * Adapts a per-item key function into an index-only key lookup.
 */
package com.qualario.essentials.ui.ime

internal class KaomojiItemKey(
    private val key: (Int, KaomojiObject) -> Any,
    private val items: List<KaomojiObject>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
