/*
 * Reports one shared content type for every grid index.
 */
package com.qualario.essentials.ui.ime

internal class KaomojiItemContentType(
    private val items: List<KaomojiObject>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any = "kaomoji"
}
