package ro.evvarel.pos.fiscal.partner

import java.io.ByteArrayOutputStream
import java.util.Locale
import org.json.JSONObject

/**
 * Comenzile casei Partner EVO. Fiecare comandă e o literă și un corp JSON:
 *
 * - prin rețea, corpul pleacă într-un POST pe calea comenzii ([cale]);
 * - prin USB, literă și corp merg într-un pachet ([impacheteaza]):
 *   `[număr pachet][literă][corp JSON][sumă de control]`, cu 0xC0 și 0xDB dublate ca
 *   0xDB 0xDC / 0xDB 0xDD, urmat de octetul de final 0xC0. Suma de control e suma octeților
 *   de dinaintea ei, modulo 256.
 */
object PartnerEvoProtocol {
    const val FINAL = 0xC0
    const val ESC = 0xDB
    const val ESC_FINAL = 0xDC
    const val ESC_ESC = 0xDD

    /** Răspuns USB care nu se potrivește cu pachetul trimis sau cu suma lui de control. */
    class PachetStricat(mesaj: String) : Exception(mesaj)

    /** Calea HTTP a fiecărei comenzi. */
    fun cale(cmd: Char): String = when (cmd) {
        'T' -> "stare"
        'C' -> "client"
        'S' -> "vanzare"
        'D' -> "discount"
        'Q' -> "qr"
        'P' -> "plata"
        'V' -> "anulare"
        'F' -> "text"
        'A' -> "numerar"
        'R' -> "raport"
        else -> throw IllegalArgumentException("Comandă Partner necunoscută: $cmd")
    }

    /** Corpul JSON al unei comenzi, cu câmpurile în ordinea dată. */
    fun json(vararg campuri: Pair<String, Any>): String =
        JSONObject().apply { campuri.forEach { (cheie, valoare) -> put(cheie, valoare) } }.toString()

    /** Suma în lei, cu punct și două zecimale: 1250 dă "12.50". */
    fun suma(minor: Long): String = String.format(Locale.US, "%.2f", minor / 100.0)

    /** Procent sau sumă în lei dată ca Double, cu două zecimale: 7.5 dă "7.50". */
    fun procent(valoare: Double): String = String.format(Locale.US, "%.2f", valoare)

    /** Cantitatea cu trei zecimale: 1.5 dă "1.500". */
    fun cantitate(valoare: Double): String = String.format(Locale.US, "%.3f", valoare)

    /** Textul unui cod de eroare al casei. */
    fun mesaj(cod: Int): String = when (cod) {
        87 -> "casa are un bon deschis"
        else -> "casa a refuzat comanda"
    }

    /** Numărul pachetului următor: 1..255, apoi iar 1. */
    fun urmatorulPachet(pachet: Int): Int = if (pachet >= 0xFF) 1 else pachet + 1

    fun impacheteaza(pachet: Int, cmd: Char, corp: ByteArray): ByteArray {
        val brut = byteArrayOf(pachet.toByte(), cmd.code.toByte()) + corp
        val control = brut.sumOf { it.toInt() and 0xFF } and 0xFF
        val out = ByteArrayOutputStream()
        for (b in brut + control.toByte()) {
            when (b.toInt() and 0xFF) {
                FINAL -> { out.write(ESC); out.write(ESC_FINAL) }
                ESC -> { out.write(ESC); out.write(ESC_ESC) }
                else -> out.write(b.toInt() and 0xFF)
            }
        }
        out.write(FINAL)
        return out.toByteArray()
    }

    /**
     * Corpul JSON din răspunsul casei, sau null dacă octetul de final n-a sosit încă.
     * Alt număr de pachet, altă literă sau o sumă de control greșită dau [PachetStricat].
     */
    fun despacheteaza(raspuns: ByteArray, pachet: Int, cmd: Char): ByteArray? {
        val sfarsit = raspuns.indexOfFirst { it.toInt() and 0xFF == FINAL }
        if (sfarsit < 0) return null
        val brut = ByteArrayOutputStream()
        var i = 0
        while (i < sfarsit) {
            val b = raspuns[i].toInt() and 0xFF
            if (b == ESC) {
                i++
                val urm = if (i < sfarsit) raspuns[i].toInt() and 0xFF else -1
                brut.write(
                    when (urm) {
                        ESC_FINAL -> FINAL
                        ESC_ESC -> ESC
                        else -> throw PachetStricat("secvență de evitare greșită")
                    },
                )
            } else {
                brut.write(b)
            }
            i++
        }
        val date = brut.toByteArray()
        if (date.size < 3) throw PachetStricat("pachet prea scurt")
        val control = date.copyOfRange(0, date.size - 1).sumOf { it.toInt() and 0xFF } and 0xFF
        if (control != (date.last().toInt() and 0xFF)) throw PachetStricat("sumă de control greșită")
        if ((date[0].toInt() and 0xFF) != pachet) throw PachetStricat("alt pachet (${date[0].toInt() and 0xFF})")
        if (date[1].toInt().toChar() != cmd) throw PachetStricat("altă comandă (${date[1].toInt().toChar()})")
        return date.copyOfRange(2, date.size - 1)
    }
}
