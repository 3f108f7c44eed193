/*
 * Adapts a span function that needs the item into the index-based span lambda a lazy grid expects,
 * looking up the item by index.
 */
package com.qualario.essentials.ui.ime

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class KaomojiItemSpan(
    private val span: (LazyGridItemSpanScope, Int, KaomojiObject) -> GridItemSpan,
    private val items: List<KaomojiObject>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, int: Int): GridItemSpan =
        span(scope, int, items[int])
}
