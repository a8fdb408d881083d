/*
 * Defines a key function that maps every list index to null.
 */
package ro.evvarel.pos.ui.catalog

private val ProductListDefaultKey = { _: Int -> null }
