/*
 * Lays out a category's edit form as four titled sections in a fixed order: identity, sale
 * display, color and cash-register department. Each piece of form state arrives as a MutableState
 * owned by the caller and is passed straight to the section for that field. Nothing is copied
 * here, so the caller sees whatever the sections set.
 */
package ro.evvarel.pos.ui.catalog

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ro.evvarel.pos.data.local.NodCategorie

/** Feliile formularului unei categorii. */
private class CategoryEditFormContent(
    private val parintiPosibili: List<NodCategorie>,
    private val nume: MutableState<String>,
    private val parinte: MutableState<Long>,
    private val alteFavorite: Int,
    private val favorita: MutableState<Boolean>,
    private val pozitie: MutableState<String>,
    private val culoare: MutableState<String>,
    private val departament: MutableState<String>,
) {

    @Composable
    operator fun invoke(formColumn: ColumnScope) {
        // The caller supplies the parent candidates in parintiPosibili, so it decides which
        // categories may be chosen as a parent.
        FormSection(title = "Identitate") {
            CategoryIdentitySection(
                parintiPosibili = parintiPosibili,
                nume = nume,
                parinte = parinte,
            )
        }
        FormSection(
            title = "Afișare în vânzare",
            help = "Ordinea rândului de categorii, deasupra grilei de produse.",
        ) {
            // alteFavorite is only passed through here; any effect it has on the favorite choice
            // comes from FavoriteAndPositionSection.
            FavoriteAndPositionSection(
                alteFavorite = alteFavorite,
                favorita = favorita,
                pozitie = pozitie,
            ).run { Content() }
        }
        FormSection(
            title = "Culoare",
            help = "Se vede pe plăcuțele produselor din categorie. Fără " +
                "culoare, fiecare produs o primește pe a lui, generată din " +
                "indice.",
        ) {
            // This section and the other wrapper sections are built anew on each composition and
            // drawn through run { Content() }.
            ColorSection(culoare = culoare).run { Content() }
        }
        FormSection(
            title = "Casa de marcat",
            help = "Se completează doar dacă vinzi pe departamente, nu pe " +
                "grupe de TVA.",
        ) {
            DepartmentSection(departament = departament).run { Content() }
        }
    }
}
