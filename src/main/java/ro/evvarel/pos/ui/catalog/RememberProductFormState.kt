/*
 * Holds one ProductFormState across recompositions and recreates it only when the product id
 * changes.
 */
@file:JvmName("ProductFormStateKt")

package ro.evvarel.pos.ui.catalog

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import ro.evvarel.pos.data.local.ProdusRow

/**
 * A new initial with the same id keeps the user's typed edits.
 */
@Composable
fun rememberProductFormState(initial: ProdusRow): ProductFormState =
    remember(initial.id) { ProductFormState(initial) }
