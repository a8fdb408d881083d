/*
 * Wraps cauta as a String -> Unit callback that passes the stored catalog, selection state and
 * text state with every query.
 */
package ro.evvarel.pos.ui.common

import androidx.compose.runtime.MutableState
import ro.evvarel.pos.data.Product

internal class InterogarePretDialogCautaRef(private val catalog: List<Product>, private val ales: MutableState<Product?>, private val text: MutableState<String>) : Function1<String, Unit> {
    override fun invoke(query: String) { cauta(catalog, ales, text, query) }
}
