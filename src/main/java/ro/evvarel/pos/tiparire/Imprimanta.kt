/*
 * Printer configuration record that defaults to a random eight-character id, a RETEA link, port
 * 9100 and MM80 width. descriere joins the link title, the address when it is not blank, and the
 * width title, separated by " · ".
 */
package ro.evvarel.pos.tiparire

import java.util.UUID

data class Imprimanta(
    val id: String = UUID.randomUUID().toString().take(8),
    val nume: String = "",
    val legatura: Legatura = Legatura.RETEA,
    val adresa: String = "",
    val port: Int = PORT_IMPLICIT,
    val latime: LatimeHartie = LatimeHartie.MM80,
    val caImagine: Boolean = true,
    val diacritice: Diacritice = Diacritice.FARA,
    val paginaCod: Int = 18,
    val taiere: Boolean = true,
    val unBiletPeDepartament: Boolean = true
) {
    val descriere: String
        get() = buildString {
            append(legatura.titlu)
            if (adresa.isNotBlank()) {
                append(" · ").append(adresa)
                // The port appears only for RETEA links set to a port other than 9100.
                if (legatura == Legatura.RETEA && port != PORT_IMPLICIT) append(":").append(port)
            }
            append(" · ").append(latime.titlu)
        }

    companion object {
        const val PORT_IMPLICIT = 9100
    }
}
