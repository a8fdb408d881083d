/*
 * Selection callback that stores the product as the chosen one and empties the text state.
 */
package ro.evvarel.pos.ui.common

import androidx.compose.runtime.MutableState
import ro.evvarel.pos.data.Product

internal class InterogarePretDialogSelectAction(private val product: Product, private val ales: MutableState<Product?>, private val text: MutableState<String>) : Function0<Unit> {
    override fun invoke() { ales.value = product; text.value = "" }
}
