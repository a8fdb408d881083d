/*
 * Lists the two places the sale screen's products can come from, with a title and a description
 * for each choice to show the user.
 */
package ro.evvarel.pos.config

/** De unde vin produsele afișate la vânzare. */
enum class CatalogSource(val title: String, val description: String) {
    SERVER(
        title = "Din program de facturare",
        description = "Produsele se aduc din programul de facturare. " +
            "Se editează acolo, nu pe tabletă.",
    ),
    LOCAL(
        title = "Catalog propriu",
        description = "Produsele se țin pe tabletă și se administrează de aici. " +
            "Casa vinde fără server.",
    ),
}
