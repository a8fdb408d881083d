package ro.evvarel.pos.fiscal.daisy

import java.io.ByteArrayOutputStream
import java.nio.charset.Charset
import java.text.Normalizer

/**
 * Cadrele schimbate cu casa de marcat.
 *
 * Comanda trimisă:
 * ```
 * [01] [L] [Seq] [Cmd] [DATE] [05] [SUMA x4] [03]
 * ```
 * Răspunsul primit:
 * ```
 * [01] [L] [Seq] [Cmd] [DATE] [04] [STARE x6] [05] [SUMA x4] [03]
 * ```
 *  - [L] = 36 + lungimea datelor.
 *  - [SUMA] = suma octeților de la [L] până la 05 inclusiv, pe 16 biți, scrisă ca
 *    patru cifre hexa deplasate cu 0x30.
 */
object DaisyProtocol {

    /** Codificarea textului trimis și primit. */
    val CHARSET: Charset = Charset.forName("windows-1250")

    /** Intervalul numerelor de secvență. */
    const val SEQ_MIN = 32
    const val SEQ_MAX = 127

    const val EOT = 0x03.toByte()   // 03
    const val PRE = 0x01.toByte()   // 01
    const val PST = 0x05.toByte()   // 05
    const val SEP = 0x04.toByte()   // 04
    /**
     * Int, unlike the frame markers above, so they compare directly with unsigned byte values.
     */
    const val NAK = 0x15            // 21
    const val SYN = 0x16            // 22

    /** Lungimea maximă a datelor dintr-o comandă, în octeți. */
    const val DATE_MAXIM = 200

    /**
     * Thrown only by citeste. cadru reports oversized data through require instead.
     */
    class CadruStricat(motiv: String) : Exception(motiv)

    /** Răspunsul decodat al aparatului. */
    data class Raspuns(
        val seq: Int,
        val comanda: Int,
        val date: String,
        val stare: ByteArray,
    ) {
        /** Codul de eroare din octetul 3 al stării. */
        val codEroare: Int get() = if (stare.size > 3) stare[3].toInt() and 0x7F else 0

        /** Octetul 0 al stării semnalează eroare de sintaxă sau comandă necunoscută. */
        val refuzataFaraCod: Boolean get() = stare.isNotEmpty() && (stare[0].toInt() and 0x03) != 0

        /**
         * Split again on every access. Empty data gives one empty field.
         */
        val campuri: List<String> get() = date.split(',')
        /**
         * A missing index yields "", the same as a blank field.
         */
        fun camp(index: Int): String = campuri.getOrNull(index)?.trim().orEmpty()
    }

    /** Construiește cadrul unei comenzi. */
    fun cadru(seq: Int, comanda: Int, date: String): ByteArray {
        // The limit is counted in windows-1250 bytes, not in characters; too much data throws
        // IllegalArgumentException, not CadruStricat.
        val octeti = date.toByteArray(CHARSET)
        require(octeti.size <= DATE_MAXIM) {
            "Comanda $comanda are prea mult text (${octeti.size} octeți)."
        }
        // Suma acoperă [L], [Seq], [Cmd], datele și 05, nu și PRE și nici EOT.
        val sume = ByteArrayOutputStream().apply {
            // write keeps only the low 8 bits; [L] tops out at 36 + 200 = 236, which still fits
            // one byte. seq and comanda are not range-checked here.
            write(36 + octeti.size)
            write(seq)
            write(comanda)
            write(octeti)
            write(PST.toInt())
        }.toByteArray()

        // Example: seq 32, command 0x4A and empty data give sum bytes 24 20 4A 05, totalling 0x93,
        // so the frame is 01 24 20 4A 05 30 30 39 33 03.
        return byteArrayOf(PRE) + sume + patru(suma(sume)) + byteArrayOf(EOT)
    }

    /** Despachetează răspunsul aparatului; aruncă CadruStricat dacă nu e valid. */
    fun citeste(cadru: ByteArray): Raspuns {
        if (cadru.size < 17) {
            throw CadruStricat("cadru prea scurt (${cadru.size} octeți)")
        }
        if (cadru.first() != PRE || cadru.last() != EOT) {
            throw CadruStricat("lipsesc marcajele de început/sfârșit")
        }
        // Trailer positions counted from the end: 05 at size-6, then four checksum digits, then
        // 03. For a 17-byte frame, 05 is at 11 and the checksum at 12..15.
        val pst = cadru.size - 6
        if (cadru[pst] != PST) throw CadruStricat("lipsește 05 înaintea sumei de control")
        // Status is the six bytes before 05, so 04 sits 13 from the end; a 17-byte frame has it at
        // index 4 and empty data.
        val sep = cadru.size - 13
        if (sep < 4 || cadru[sep] != SEP) throw CadruStricat("lipsește 04 înaintea stării")

        val trimisa = numar(cadru, cadru.size - 5)
        // Checksum covers indexes 1 through size-6, that is from [L] to 05 inclusive.
        val calculata = suma(cadru.copyOfRange(1, cadru.size - 5))
        if (trimisa != calculata) {
            throw CadruStricat("sumă de control greșită (%04X în loc de %04X)".format(trimisa, calculata))
        }

        // Data runs from index 4 for size-17 bytes. The [L] byte in the reply is never compared
        // with that length.
        return Raspuns(
            seq = cadru[2].toInt() and 0xFF,
            comanda = cadru[3].toInt() and 0xFF,
            date = String(cadru, 4, cadru.size - 17, CHARSET),
            stare = cadru.copyOfRange(sep + 1, pst),
        )
    }

    /** Scrie valoarea pe patru octeți, câte o cifră hexa plus 0x30. */
    private fun patru(valoare: Int): ByteArray = byteArrayOf(
        (0x30 + ((valoare shr 12) and 0xF)).toByte(),
        (0x30 + ((valoare shr 8) and 0xF)).toByte(),
        (0x30 + ((valoare shr 4) and 0xF)).toByte(),
        (0x30 + (valoare and 0xF)).toByte(),
    )

    private fun numar(cadru: ByteArray, de: Int): Int {
        var r = 0
        // Each byte minus 0x30, keeping only the low nibble. Example: 30 31 33 3A reads as 0x013A.
        for (i in 0 until 4) r = (r shl 4) or ((cadru[de + i].toInt() and 0xFF) - 0x30 and 0x0F)
        return r
    }

    /** Suma de control: suma octeților, trunchiată la 16 biți. */
    private fun suma(octeti: ByteArray): Int {
        var s = 0
        for (b in octeti) s += b.toInt() and 0xFF
        return s and 0xFFFF
    }

    /*
     * Curăță textul pentru casă: fără diacritice, caracterele de control (și virgulele,
     * dacă se cere) devin spații, spațiile repetate se comprimă, iar textul se taie la maxim.
     */
    fun curat(text: String, maxim: Int, faraVirgule: Boolean = false): String {
        // Scoatem diacriticele.
        val curat = Normalizer.normalize(text.trim(), Normalizer.Form.NFD)
            .filterNot { Character.getType(it) == Character.NON_SPACING_MARK.toInt() }
            .map { if (it < ' ' || (faraVirgule && it == ',')) ' ' else it }
            .joinToString("")
            .replace(Regex(" {2,}"), " ")
            .trim()
        // take counts characters, not encoded bytes, and runs after the final trim, so a cut can
        // end on a space.
        return curat.take(maxim)
    }

    /** Bitul `bit` din octetul `octet` al stării; false dacă octetul lipsește. */
    private fun bit(stare: ByteArray, octet: Int, bit: Int) =
        stare.size > octet && (stare[octet].toInt() shr bit) and 0x01 == 1

    /**
     * Missing status bytes read as false, so a status shorter than 6 bytes reports fiscalizat =
     * false.
     */
    fun stare(octeti: ByteArray) = Stare(
        bonFiscalDeschis = bit(octeti, 2, 3),
        bonNefiscalDeschis = bit(octeti, 2, 5),
        faraHartie = bit(octeti, 2, 0),
        fiscalizat = bit(octeti, 5, 3),
    )

    data class Stare(
        val bonFiscalDeschis: Boolean,
        val bonNefiscalDeschis: Boolean,
        val faraHartie: Boolean,
        val fiscalizat: Boolean,
    )

    /** Descrierea stării aparatului, pe înțeles. */
    fun descrieStarea(o: ByteArray): List<String> = buildList {
        if (bit(o, 0, 4)) add("defect la mecanismul de tipărire")
        if (bit(o, 0, 2)) add("ceasul nu e setat")
        if (bit(o, 0, 1)) add("comandă necunoscută")
        if (bit(o, 0, 0)) add("eroare de sintaxă")
        if (bit(o, 1, 6)) add("parolă greșită")
        if (bit(o, 1, 5)) add("eroare la cuțit")
        if (bit(o, 1, 2)) add("memoria RAM a fost resetată")
        if (bit(o, 1, 1)) add("comanda nu e permisă în modul curent")
        if (bit(o, 1, 0)) add("depășire la o sumă")
        if (bit(o, 2, 5)) add("are un bon nefiscal deschis")
        if (bit(o, 2, 4)) add("jurnalul electronic e aproape plin")
        if (bit(o, 2, 3)) add("are un bon fiscal deschis")
        if (bit(o, 2, 2)) add("jurnalul electronic e plin")
        if (bit(o, 2, 1)) add("hârtia e pe terminate")
        if (bit(o, 2, 0)) add("nu mai are hârtie")
        if (bit(o, 4, 4)) add("memoria fiscală e plină")
        if (bit(o, 4, 3)) add("mai puțin de 50 de înregistrări libere în memoria fiscală")
        // Bits 2 and 0 of byte 4 both map to this single message.
        if (bit(o, 4, 2) || bit(o, 4, 0)) add("eroare în memoria fiscală")
        // Unlike stare(), this warning appears only when byte 5 is present, so a short status does
        // not trigger it.
        if (o.size > 5 && !bit(o, 5, 3)) add("ATENȚIE: aparatul nu e fiscalizat")
        // Same value as Raspuns.codEroare, listed only when nonzero.
        if (o.size > 3) o[3].toInt().and(0x7F).takeIf { it != 0 }?.let { add("cod de eroare $it") }
    }

    /** Mesajul pentru un cod de eroare al casei. */
    fun mesaj(cod: Int) = when (cod) {
        // Any unlisted code falls through to the generic message, which keeps the number.
        1 -> "Operația ar duce la depășirea unei sume."
        2 -> "Legătură greșită cu grupa de TVA."
        3 -> "Bonul are deja 60 de articole, maximul casei. Împarte vânzarea pe două bonuri."
        4 -> "Nu se mai pot face plăți pe acest bon."
        5 -> "Vânzare cu sumă zero."
        6 -> "Vânzare după ce plata a început."
        7, 118 -> "Operație interzisă."
        8 -> "Grupa de TVA e dezactivată în casă."
        10 -> "Data sau ora casei sunt greșite."
        11 -> "Prea multe zecimale (unitatea de măsură nu acceptă cantități cu virgulă)."
        14 -> "Caracter greșit: codul de bare trebuie să conțină doar cifre."
        15 -> "Prea multe cifre după virgulă."
        16 -> "Prea multe caractere."
        19 -> "Casa are deja un bon deschis."
        21 -> "Valoare în afara intervalului acceptat."
        22 -> "Discountul sau adaosul nu sunt permise aici."
        23 -> "Corecția (VOID) nu e posibilă."
        24 -> "Corecție pentru o vânzare care nu există."
        25 -> "Bonul nu are nicio vânzare."
        26 -> "Produs fără stoc."
        29 -> "Denumire goală."
        30 -> "Memoria fiscală e plină."
        31 -> "Memoria fiscală e aproape plină."
        38 -> "CIF greșit."
        39 -> "Lipsește unitatea de măsură."
        41 -> "Cifra de control a codului de bare e greșită."
        42 -> "Cod de bare zero."
        45 -> "Codul de bare există deja la alt produs."
        50 -> "Datele cerute nu au fost găsite."
        53 -> "Antetul bonului nu e programat."
        54 -> "Cotele de TVA nu sunt programate."
        60, 61, 62, 63, 64, 65, 123, 124, 125, 126, 127 -> "Problemă cu cardul SD al casei (cod $cod)."
        66 -> "Parolă greșită."
        70, 71, 72, 73, 74 -> "Eroare în memoria fiscală (cod $cod). Sună service-ul."
        76 -> "Casa cere informații de la server."
        79 -> "Raportul Z a fost deja dat pentru data de azi."
        81 -> "Raportul zilnic e plin. Fă raportul Z."
        82 -> "Au trecut peste 24 de ore de la primul bon fără raport Z. Fă raportul Z."
        83 -> "Raportul pe operatori e plin. Fă raportul Z."
        84 -> "Raportul pe produse (PLU) e plin. Fă raportul Z din Setări."
        88 -> "Jurnalul electronic e plin. Sună service-ul."
        90 -> "E nevoie de raportul Z periodic."
        91 -> "Fă întâi raportul Z zilnic."
        92 -> "Fă întâi raportul Z pe operatori."
        93 -> "Fă întâi raportul Z pe produse (PLU) — raportul Z din Setări îl face."
        96 -> "Jurnalul electronic nu e gol."
        97 -> "Câmpul nu se mai poate schimba."
        98, 99, 100 -> "Problemă cu modulul SAM (cod $cod)."
        102, 103, 104 -> "Problemă de comunicare cu terminalul (cod $cod)."
        109 -> "E nevoie de un transfer manual înainte."
        120 -> "Lipsește o valoare obligatorie."
        else -> "Casa a refuzat comanda (cod $cod)."
    }

    /** Ce rămâne din lungimea dată după 28 de octeți. */
    fun restulCadrului(len: Int): Int = len - 28
}
