/*
 * Key function that returns null for every element, whatever its value.
 */
package ro.evvarel.pos.ui.common

object CategoryChipsItemsDefaultKey : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
