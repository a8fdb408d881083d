/*
 * Adapts an item-based span function to the index-based form the lazy grid calls. It fetches
 * items[index] and passes the span scope through unchanged.
 */
package ro.evvarel.pos.ui.layouts

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class ItemsSpanAdapter(
    private val span: ((LazyGridItemSpanScope, Any) -> GridItemSpan),
    private val items: List<Any>
) : ((LazyGridItemSpanScope, Int) -> GridItemSpan) {
    override fun invoke(
        spanScope: LazyGridItemSpanScope,
        index: Int
    ): GridItemSpan {
        return span(spanScope, items[index])
    }
}
