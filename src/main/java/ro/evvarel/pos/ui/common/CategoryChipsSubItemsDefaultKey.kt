/*
 * Key function that returns null for any element of the sub-level list.
 */
package ro.evvarel.pos.ui.common

object CategoryChipsSubItemsDefaultKey : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
