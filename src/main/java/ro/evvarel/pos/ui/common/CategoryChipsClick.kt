/*
 * Click handler for a main-row chip that sets the shared open-state first and then reports the
 * category id.
 */
package ro.evvarel.pos.ui.common

import androidx.compose.runtime.MutableState
import ro.evvarel.pos.data.Category

// Un clic pe rădăcina curentă care are copii comută panoul; orice alt clic îl deschide.
internal class CategoryChipsClick(private val eRadacina: Boolean, private val areCopii: Boolean, private val onSelect: (String) -> Unit, private val category: Category, private val deschisState: MutableState<Boolean>) : () -> Unit {
    fun select() {
        // Example: for the root chip with children, an open panel gives false and a closed one
        // gives true; any other chip always yields true.
        deschisState.value = !eRadacina || !areCopii || !deschisState.value
        onSelect(category.id)
    }

    override fun invoke() {
        return select()
    }
}
