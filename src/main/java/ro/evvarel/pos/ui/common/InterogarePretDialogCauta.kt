package ro.evvarel.pos.ui.common

import androidx.compose.runtime.MutableState
import ro.evvarel.pos.data.Product

/**
 * Potrivire exactă după cod de bare, apoi după cod (fără diferență de majuscule), ca în
 * [InterogarePretDialog]: la găsire alege produsul și golește căutarea.
 */
internal fun cauta(catalog: List<Product>, ales: MutableState<Product?>, text: MutableState<String>, query: String) {
    val cod = query.trim()
    if (cod.isEmpty()) return
    val gasit = catalog.firstOrNull { it.barcode?.trim() == cod }
        ?: catalog.firstOrNull { it.code?.trim().equals(cod, ignoreCase = true) }
    if (gasit != null) { ales.value = gasit; text.value = "" }
}
