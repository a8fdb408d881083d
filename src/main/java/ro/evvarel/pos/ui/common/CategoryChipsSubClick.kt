/*
 * Click handler for a sub-level chip that reports that sub-category's id and changes no
 * open-state.
 */
package ro.evvarel.pos.ui.common

import ro.evvarel.pos.data.Category

internal class CategoryChipsSubClick(private val onSelect: (String) -> Unit, private val sub: Category) : () -> Unit {
    fun select() {
        onSelect(sub.id)
    }

    override fun invoke() {
        return select()
    }
}
