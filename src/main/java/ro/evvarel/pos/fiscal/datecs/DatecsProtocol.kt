package ro.evvarel.pos.fiscal.datecs

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.charset.Charset

/**
 * Cadrele protocolului Datecs pentru casele de marcat.
 *
 * Formatul nou (cerere / răspuns):
 *
 *   PRE LEN(4) SEQ CMD(4) DATE PST SUMA(4) EOT
 *   PRE LEN(4) SEQ CMD(4) DATE SEP STARE(8) PST SUMA(4) EOT
 *
 * Formatul vechi (cerere / răspuns):
 *
 *   PRE LEN SEQ CMD DATE PST SUMA(4) EOT
 *   PRE LEN SEQ CMD DATE SEP STARE(6) PST SUMA(4) EOT
 *
 *   LEN   numărul de octeți de după PRE până la PST inclusiv, + 0x20
 *   DATE  câmpurile, separate prin TAB, în pagina de coduri windows-1250
 *   SUMA  suma octeților de după PRE până la PST inclusiv, pe 16 biți
 *
 * Valorile pe patru octeți se scriu câte o tetradă pe octet, adunată la 0x30.
 */
object DatecsProtocol {

    /** 01 — începutul cadrului */
    const val PRE: Byte = 0x01
    /** 05 — înaintea sumei de control */
    const val PST: Byte = 0x05
    /** 04 — separatorul dintre date și octeții de stare */
    const val SEP: Byte = 0x04
    /** 03 — sfârșitul cadrului */
    const val EOT: Byte = 0x03
    /** 15 — NAK */
    const val NAK = 0x15
    /** 16 — SYN */
    const val SYN = 0x16

    /** Numărul de secvență e un singur octet, între 32 și 127. */
    const val SEQ_MIN = 0x20
    const val SEQ_MAX = 0x7F

    /** Câți octeți de date încap cel mult într-un cadru. */
    const val DATE_MAXIM = 213

    /** Pagina de coduri a textelor trimise și primite. */
    val CHARSET: Charset = Charset.forName("windows-1250")

    /** Leagă câmpurile curățate, fiecare urmat de TAB. */
    fun date(vararg campuri: String): String {
        // Every field, the last included, is followed by TAB: "a", "b" gives "a\tb\t", and no
        // fields give an empty string.
        val builder = StringBuilder()
        for (s in campuri) {
            builder.append(curat(s))
            builder.append('\t')
        }
        return builder.toString()
    }

    /**
     * Înlocuiește Ș, ș, Ț, ț cu virgulă prin variantele cu sedilă și
     * caracterele de control prin spațiu.
     */
    fun curat(text: String): String = text.map {
        // windows-1250 has only the cedilla forms of these letters, so the comma-below forms would
        // not encode as themselves. Control characters become spaces, so a field never contributes
        // a TAB or a byte below 0x20 such as a frame marker.
        when (it) {
            '\u0218' -> '\u015E'
            '\u0219' -> '\u015F'
            '\u021A' -> '\u0162'
            '\u021B' -> '\u0163'
            else -> if (it < ' ') ' ' else it
        }
    }.joinToString("")

    class CadruStricat(motiv: String) : Exception(motiv)

    data class Raspuns(
        val seq: Int,
        val comanda: Int,
        /** textul brut din casă, cu delimitatorii TAB */
        val date: String,
        /** octeții de stare */
        val stare: ByteArray,
    ) {
        // After a trailing TAB the split ends with an empty element. Index 0 is the return code.
        val campuri: List<String> get() = date.split('\t')

        /** Codul de revenire al comenzii — primul câmp, ca număr; 0 dacă lipsește. */
        val codEroare: Int
            get() = campuri.firstOrNull()?.trim()?.toIntOrNull() ?: 0

        /** Câmpul cu indicele cerut (0 = codul erorii), curățat de spații. Lipsă => gol. */
        fun camp(index: Int): String = campuri.getOrNull(index)?.trim().orEmpty()
    }

    /** Construiește un cadru de cerere în formatul nou. */
    @Throws(IOException::class)
    fun cadru(seq: Int, comanda: Int, date: String): ByteArray {
        // The limit counts encoded bytes, not characters.
        val octeti = date.toByteArray(CHARSET)
        require(octeti.size <= DATE_MAXIM) {
            "Comanda $comanda are prea mult text (${octeti.size} octeți)."
        }

        // De la LEN până la PST, peste care se calculează suma de control:
        val conditionat = ByteArrayOutputStream().run {
            // 42 is 0x20 plus the ten fixed bytes LEN(4), SEQ, CMD(4) and PST. At the 213-byte
            // data limit LEN is 255.
            write(patru(42 + octeti.size))
            // write keeps only the low 8 bits of seq.
            write(seq)
            write(patru(comanda))
            write(octeti)
            write(PST.toInt())
            toByteArray()
        }

        // The sum covers LEN through PST. PRE and EOT are added only afterwards.
        return byteArrayOf(PRE) + conditionat + patru(suma16(conditionat)) + byteArrayOf(EOT)
    }

    /** Verifică și despachetează un cadru de răspuns în formatul nou. */
    @Throws(CadruStricat::class)
    fun citeste(cadru: ByteArray): Raspuns {
        // 25 bytes is a reply with no data: PRE, LEN(4), SEQ, CMD(4), SEP, eight status bytes,
        // PST, SUM(4), EOT. Every fixed offset below depends on this minimum.
        if (cadru.size < 25) {
            throw CadruStricat("cadru prea scurt (${cadru.size} octeți)")
        }
        if (cadru.first() != PRE || cadru.last() != EOT) {
            throw CadruStricat("lipsesc marcajele de început/sfârșit")
        }

        // lungimea declarată
        val lungime = numar(cadru, 1)
        // The declared length counts LEN through PST. That is everything except PRE, the four
        // checksum bytes and EOT, hence size minus 6. An empty-data reply is 25 bytes and declares
        // 0x20 + 19 = 51. By the same arithmetic, restulCadrului(51) leaves 20 bytes after PRE and
        // LEN.
        if (lungime - 0x20 != cadru.size - 6) {
            throw CadruStricat("lungime declarată ${lungime - 0x20}, primită ${cadru.size - 6}")
        }
        // marcajele din jurul octeților de stare
        if (cadru[cadru.size - 6] != PST) {
            throw CadruStricat("lipsește 05 înaintea sumei de control")
        }
        // Counting back from the end: EOT is at size-1, the checksum at size-5..size-2, PST at
        // size-6 and the eight status bytes at size-14..size-7, so SEP sits at size-15.
        if (cadru[cadru.size - 15] != SEP) {
            throw CadruStricat("lipsește 04 înaintea stării")
        }

        val primita = numar(cadru, cadru.size - 5)
        // The checksum covers index 1 through PST inclusive, the same span cadru sums before
        // appending it.
        val calculata = suma16(cadru.copyOfRange(1, cadru.size - 5))
        if (primita != calculata) {
            throw CadruStricat(
                "sumă de control greșită (${"%04X".format(primita)} " +
                    "în loc de ${"%04X".format(calculata)})",
            )
        }
        val stare = cadru.copyOfRange(cadru.size - 14, cadru.size - 6)
        // Data starts at index 10, after PRE, LEN(4), SEQ and CMD(4), and is size minus the 25
        // fixed bytes long.
        return Raspuns(
            seq = cadru[5].toInt() and 0xFF,
            comanda = numar(cadru, 6),
            date = String(cadru, 10, cadru.size - 25, CHARSET),
            stare = stare,
        )
    }

    /**
     * Câți octeți mai urmează în formatul nou după PRE și cei patru octeți ai
     * lungimii, pentru lungimea declarată [lenCitit].
     */
    fun restulCadrului(lenCitit: Int) = lenCitit - 31

    /** Construiește un cadru de cerere în formatul vechi (LEN și CMD pe un singur octet). */
    @Throws(IOException::class)
    fun cadruVechi(seq: Int, comanda: Int, date: String): ByteArray {
        val octeti = date.toByteArray(CHARSET)
        require(octeti.size <= DATE_MAXIM) {
            "Comanda $comanda are prea mult text (${octeti.size} octeți)."
        }
        // CMD must fit one byte and be at least 0x20.
        require(comanda in 0x20..0xFF) {
            "Comanda $comanda nu încape în formatul vechi."
        }

        val conditionat = ByteArrayOutputStream().run {
            // 36 is 0x20 plus LEN, SEQ, CMD and PST. At the 213-byte limit this is 249, which
            // still fits the single LEN byte.
            write(36 + octeti.size)
            write(seq)
            write(comanda)
            write(octeti)
            write(PST.toInt())
            toByteArray()
        }
        return byteArrayOf(PRE) + conditionat + patru(suma16(conditionat)) + byteArrayOf(EOT)
    }

    /** Verifică și despachetează un cadru de răspuns în formatul vechi. */
    @Throws(CadruStricat::class)
    fun citesteVechi(cadru: ByteArray): Raspuns {
        // 17 bytes is an empty-data old reply: PRE, LEN, SEQ, CMD, SEP, six status bytes, PST,
        // SUM(4), EOT. A whole old frame is lenCitit - 26 bytes, so restulCadruluiVechi leaves
        // lenCitit - 28 after PRE and LEN.
        if (cadru.size < 17) {
            throw CadruStricat("cadru prea scurt (${cadru.size} octeți)")
        }
        if (cadru.first() != PRE || cadru.last() != EOT) {
            throw CadruStricat("lipsesc marcajele de început/sfârșit")
        }
        val lungime = cadru[1].toInt() and 0xFF
        if (lungime - 0x20 != cadru.size - 6) {
            throw CadruStricat("lungime declarată ${lungime - 0x20}, primită ${cadru.size - 6}")
        }
        // marcajele din jurul octeților de stare
        if (cadru[cadru.size - 6] != PST) {
            throw CadruStricat("lipsește 05 înaintea sumei de control")
        }
        // With six status bytes, SEP sits at size-13 and the status at size-12..size-7. Data runs
        // from index 4 for size-17 bytes.
        if (cadru[cadru.size - 13] != SEP) {
            throw CadruStricat("lipsește 04 înaintea stării")
        }
        val primita = numar(cadru, cadru.size - 5)
        val calculata = suma16(cadru.copyOfRange(1, cadru.size - 5))
        if (primita != calculata) {
            throw CadruStricat(
                "sumă de control greșită (${"%04X".format(primita)} " +
                    "în loc de ${"%04X".format(calculata)})",
            )
        }
        val stare = cadru.copyOfRange(cadru.size - 12, cadru.size - 6)
        return Raspuns(
            seq = cadru[2].toInt() and 0xFF,
            comanda = cadru[3].toInt() and 0xFF,
            date = String(cadru, 4, cadru.size - 17, CHARSET),
            stare = stare,
        )
    }

    /**
     * Câți octeți mai urmează în formatul vechi după PRE și octetul lungimii,
     * pentru lungimea declarată [lenCitit].
     */
    fun restulCadruluiVechi(lenCitit: Int) = lenCitit - 28

    /** Mesajul pentru un cod de eroare cunoscut; `null` = codul nu e cunoscut. */
    fun mesajCunoscut(cod: Int): String? = when (cod) {
        // imprimantă și mod de lucru
        -112008 -> "Defect la mecanismul de tipărire."
        -112007 -> "Capacul casei e deschis."
        -112006 -> "Casa nu mai are hârtie."
        -112005 -> "Casa nu e în modul PC. Pe casă: din meniul de moduri, tasta 6."
        -112004 -> "Data sau ora casei sunt greșite."
        -112002 -> "Comanda nu e permisă acum (alt document deschis sau alt mod de lucru)."
        // sesiune / bon deschis
        -111076 -> "Operatorul nu e autentificat în casă."
        -111047 -> "Casa are deja un bon fiscal deschis. Folosește „Închide documentul rămas deschis”."
        -111046 -> "Casa are un bon nefiscal deschis. Folosește „Închide documentul rămas deschis”."
        -111015 -> "Casa are deja un bon fiscal deschis. Folosește „Închide documentul rămas deschis”."
        // bon și sume
        -111033 -> "Suma e prea mare pentru casă."
        -111031 -> "Suma e prea mare pentru casă."
        -111030 -> "Cantitate × preț dă zero."
        -111024 -> "Au trecut 24 de ore de la deschiderea zilei. Fă raportul Z, apoi reia vânzarea."
        -111021 -> "Totalul ar ieși negativ pe o grupă de TVA."
        -111020 -> "Bonul nu are nicio vânzare."
        -111019 -> "S-a atins numărul maxim de linii pe bon."
        -111018 -> "Plata a început deja pe bon; bonul nu mai poate fi anulat, doar încasat și închis."
        -111017 -> "Nu sunt destui bani în sertar pentru operație."
        -111016 -> "Bonul e deja închis."
        -111005 -> "Grupa de TVA nu e programată în casă (cotă dezactivată)."
        -111003 -> "Operația nu e posibilă în starea curentă a casei."
        -111002 -> "Casa a refuzat parametrii comenzii (eroare de sintaxă)."
        // fiscal / jurnal / service
        -110107 -> "A expirat data de service a casei. Sună service-ul."
        -110104 -> "Casa nu e fiscalizată."
        -105010 -> "Jurnalul electronic e plin. E nevoie de service."
        -104002 -> "Operația cere parola de service."
        // operatori / parole
        -102002 -> "Parola operatorului e greșită. Citește operatorii din casă în Setări."
        else -> null
    }

    data class Stare(
        val bonFiscalDeschis: Boolean,
        val bonNefiscalDeschis: Boolean,
        val fiscalizat: Boolean,
        val faraHartie: Boolean,
        val capacDeschis: Boolean,
        val peste24h: Boolean,
    )

    /**
     * Each pair is (byte index, bit index) in the status array. All byte indices are at most 5, so
     * both the six-byte and the eight-byte status work.
     */
    fun stare(octeti: ByteArray) = Stare(
        bonFiscalDeschis = bit(octeti, 2, 3),
        bonNefiscalDeschis = bit(octeti, 2, 5),
        fiscalizat = bit(octeti, 5, 3),
        faraHartie = bit(octeti, 2, 0),
        capacDeschis = bit(octeti, 0, 6),
        peste24h = bit(octeti, 1, 2),
    )

    /** Descrie în cuvinte biții de stare setați. */
    fun descrieStarea(octeti: ByteArray) = buildList {
        if (bit(octeti, 0, 6)) add("capacul e deschis")
        if (bit(octeti, 0, 4)) add("defect la mecanismul de tipărire")
        if (bit(octeti, 0, 2)) add("ceasul nu e setat")
        if (bit(octeti, 0, 1)) add("comandă necunoscută")
        if (bit(octeti, 0, 0)) add("eroare de sintaxă")
        if (bit(octeti, 1, 2)) add("au trecut 24 de ore de la deschiderea zilei — " + "e nevoie de raport Z")
        if (bit(octeti, 1, 1)) add("comanda nu e permisă în starea curentă")
        if (bit(octeti, 1, 0)) add("depășire la o sumă")
        if (bit(octeti, 2, 5)) add("are un bon nefiscal deschis")
        if (bit(octeti, 2, 3)) add("are un bon fiscal deschis")
        if (bit(octeti, 2, 4)) add("jurnalul electronic e aproape plin")
        if (bit(octeti, 2, 2)) add("jurnalul electronic e plin")
        if (bit(octeti, 2, 1)) add("hârtia e pe terminate")
        if (bit(octeti, 2, 0)) add("nu mai are hârtie")
        if (bit(octeti, 4, 6)) add("memoria fiscală lipsește sau e defectă")
        if (bit(octeti, 4, 4)) add("memoria fiscală e plină")
        if (bit(octeti, 4, 3)) add("mai puțin de 60 de rapoarte Z în memoria fiscală")
        if (bit(octeti, 4, 0)) add("eroare la scrierea în memoria fiscală")
        /**
         * The size check matters because bit() reports a missing byte as clear, which would
         * otherwise read as "not fiscalized".
         */
        if (octeti.size > 5 && !bit(octeti, 5, 3)) add("ATENȚIE: aparatul nu e fiscalizat")
    }

    /** Valoarea pe patru octeți, câte o tetradă pe octet, adunată la '0'. */
    private fun patru(valoare: Int): ByteArray {
        // Nibbles 10 to 15 become ':' through '?', not ASCII letters. For example, 0x1A3F gives
        // bytes 0x31 0x3A 0x33 0x3F. Bits above the low 16 are dropped.
        return byteArrayOf(
            ('0' + ((valoare shr 12) and 0x0F)).code.toByte(),
            ('0' + ((valoare shr 8) and 0x0F)).code.toByte(),
            ('0' + ((valoare shr 4) and 0x0F)).code.toByte(),
            ('0' + (valoare and 0x0F)).code.toByte(),
        )
    }

    /** Citește o valoare scrisă pe patru octeți, începând de la [de]. */
    fun numar(cadru: ByteArray, de: Int): Int {
        var s = 0
        // Each byte contributes only the low four bits of its distance from '0', so an
        // out-of-range byte yields some digit instead of failing. The result is always in
        // 0..0xFFFF.
        for (i in 0 until 4) s = (s shl 4) or (((cadru[de + i].toInt() and 0xFF) - '0'.code) and 0x0F)
        return s
    }

    /**
     * A status byte beyond the array's end reads as clear instead of throwing.
     */
    private fun bit(stare: ByteArray, octet: Int, bit: Int) =
        stare.size > octet && stare[octet].toInt() shr bit and 1 == 1

    /** Suma octeților, pe 16 biți. */
    private fun suma16(octeti: ByteArray): Int {
        var s = 0
        for (o in octeti) {
            s += o.toInt() and 0xFF
        }
        // This is an unsigned byte sum truncated to 16 bits; for example, bytes 0xFF and 0x02 give
        // 0x0101.
        return s and 0xFFFF
    }
}
