/*
 * Key function that returns null for every item, whatever it is.
 */
package ro.evvarel.pos.ui.common

internal object InterogarePretDialogItemNullKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? { return null }
}
