/*
 * Builds and parses frames for a fiscal-register serial protocol. Text is reduced to printable
 * ASCII and numbers become fixed-width, zero-padded fields. cadru wraps a body with a two-digit
 * counter, a "0" and a two-digit checksum between STX and ETX. citeste goes the other way: it
 * strips a valid checksum, finds the echoed command and returns what follows as data, or an ERR
 * code instead. mesaj turns such a code into Romanian text.
 */
package ro.evvarel.pos.fiscal.custom

import java.text.Normalizer
import java.util.Locale
import kotlin.math.roundToLong

/**
 * Protocolul casei CUSTOM. Cadru:
 *
 * `STX (0x02) + [contor, 2 cifre] + "0" + [corpul ASCII]
 *  + [suma de control: modulo 100 din suma codurilor ASCII ale
 *  contorului, lui "0" și ale corpului, 2 cifre] + ETX (0x03)`
 */
object CustomProtocol {
    /**
     * STX and ETX are the first and last bytes of every frame cadru builds.
     */
    const val STX = 0x02

    const val ETX = 0x03

    /**
     * ACK and NAK hold the standard ASCII acknowledge and negative-acknowledge codes.
     */
    const val ACK = 0x06

    const val NAK = 0x15

    /** Eroarea 97 = "așteaptă", 98 = "casa e ocupată". */
    const val COD_ASTEAPTA = 97

    const val COD_OCUPAT = 98

    /** Scoate diacriticele, înlocuiește caracterele din afara intervalului ' '..'}' cu spațiu și taie la `maxim`. */
    fun ascii(text: String, maxim: Int): String {
        // NFD splits a letter such as "ș" into "s" plus a combining mark, so dropping
        // NON_SPACING_MARK keeps only the base letter.
        val faraDiacritice = Normalizer.normalize(text.trim(), Normalizer.Form.NFD)
            .filter { Character.getType(it) != Character.NON_SPACING_MARK.toInt() }
        // Runs of spaces collapse before truncation, so maxim counts the collapsed text; "Pâine
        // albă" with maxim 5 becomes "Paine alba" and then "Paine".
        return faraDiacritice
            .map { if (' ' > it || it >= '~') ' ' else it }
            .joinToString("")
            .replace(Regex(" {2,}"), " ")
            .trim()
            .take(maxim)
    }

    /** Suma în bani pe 9 cifre. */
    fun suma9(minor: Long): String = minor.coerceIn(0L, 999999999L).toString().padStart(9, '0')

    /**
     * %02d only pads, so a length of 100 or more comes out as three digits.
     */
    fun lungime2(text: String): String = String.format(Locale.US, "%02d", text.length)

    fun lungime3(text: String): String = String.format(Locale.US, "%03d", text.length)

    /** Construiește cadrul complet (STX ... ETX) pentru corpul dat. */
    fun cadru(contor: Int, mesaj: String): ByteArray {
        // Only the last two digits of the counter are sent, so 123 becomes "23".
        val z2 = String.format(Locale.US, "%02d", contor % 100)
        val head = z2 + "0" + mesaj
        // For contor 1 and body "A", head is "010A", whose codes 48+49+48+65 add up to 210, so the
        // checksum is 10 and the ASCII part is "010A10".
        val crc = head.sumOf { it.code } % 100
        val pe = head + String.format(Locale.US, "%02d", crc)
        return byteArrayOf(STX.toByte()) + pe.toByteArray(Charsets.US_ASCII) +
            byteArrayOf(ETX.toByte())
    }

    /**
     * The absolute percentage is scaled to hundredths and capped at 10000; 19.5 gives "000001950".
     */
    fun procent9(p: Double): String = suma9((kotlin.math.abs(p) * 100).roundToLong().coerceAtMost(10000L))

    /**
     * Quantity has five decimals and at least 1, so 2.5 gives "000250000" and 0 gives "000000001".
     */
    fun cantitate9(q: Double): String = (kotlin.math.abs(q) * 100000).roundToLong()
        .coerceIn(1L, 999999999L).toString().padStart(9, '0')

    /**
     * brut keeps the input exactly as received, date holds the payload after the echoed command,
     * and eroare is the ERR number or null.
     */
    class Raspuns(val brut: String, val date: String, val eroare: Int?)

    /**
     * Scoate suma de control (dacă e validă) și ecoul comenzii din răspuns;
     * un răspuns `ERRnnn` dă date goale și codul erorii.
     */
    fun citeste(corp: String, comanda: String): Raspuns {
        var body = corp
        // The last two characters are dropped only if they are digits equal to the sum of the rest
        // modulo 100, so a reply without a checksum is kept whole.
        if (body.length > 6) {
            val crcRx = body.takeLast(2)
            val head = body.dropLast(2)
            if (crcRx.all { it.isDigit() } &&
                (head.sumOf { it.code } % 100) == crcRx.toInt()
            ) {
                body = head
            }
        }
        // The echo is tried after a three-character prefix (counter plus "0"), then at the start,
        // then after two characters, then anywhere; if none match, i is -1.
        val i = when {
            body.length >= comanda.length + 3 && body.startsWith(comanda, 3) -> 3
            body.startsWith(comanda) -> 0
            body.length >= comanda.length + 2 && body.startsWith(comanda, 2) -> 2

            else -> body.indexOf(comanda)
        }
        // If the command is not found, the whole body is treated as data.
        val date = if (i >= 0) body.substring(i + comanda.length) else body
        // Leading spaces are ignored, and a match such as "ERR97" empties the data and yields code
        // 97.
        val err = Regex("^ERR(\\d{1,3})").find(date.trimStart())
        return Raspuns(corp, if (err != null) "" else date, err?.groupValues?.get(1)?.toIntOrNull())
    }

    private val ERORI = mapOf(
        0 to "eroare necunoscută",
        1 to "fișier sau arhivă inexistentă",
        2 to "eroare la citirea memoriei fiscale",
        3 to "valoare greșită",
        4 to "eroare internă; reîncearcă",
        5 to "operațiune imposibilă acum (închide documentul deschis)",
        7 to "cuvântul „total” nu e permis în denumire",
        8 to "operațiunea a fost deja făcută",
        9 to "totalul bonului depășește limita",
        10 to "totalul zilei depășește limita",
        11 to "preț sau sumă greșită",
        12 to "data e mai veche decât cea din memoria fiscală",
        13 to "dată/oră invalidă",
        14 to "dată diferită de cea memorată",
        15 to "eroare gravă la memoria fiscală",
        16 to "hârtia s-a terminat",
        18 to "lipsește antetul (denumirea firmei)",
        19 to "raportul Z nu s-a putut scrie în memoria fiscală",
        21 to "un document e în lucru din altă parte; așteaptă",
        22 to "date calendaristice greșite",
        23 to "totalul bonului e negativ",
        24 to "lungime greșită a comenzii",
        25 to "plată incompletă",
        26 to "procedură întreruptă de utilizator",
        28 to "cota de TVA nu e programată",
        29 to "cotă de TVA negativă",
        30 to "jurnalul electronic e plin",
        31 to "jurnalul electronic e aproape plin",
        33 to "jurnalul electronic lipsește",
        34 to "eroare la scrierea în jurnalul electronic",
        37 to "capacul s-a deschis în timpul raportului",
        40 to "datele nu au fost găsite în jurnal",
        41 to "jurnal electronic străin",
        44 to "actualizare de firmware în așteptare",
        47 to "casa nu e fiscalizată",
        48 to "modulul fiscal e ocupat",
        50 to "memoria fiscală nu e găsită",
        51 to "memoria fiscală e plină",
        54 to "trebuie făcut raportul Z",
        55 to "casa e în modul de instruire",
        56 to "afișajul client nu e conectat",
        57 to "data și ora nu sunt setate",
        61 to "au trecut 24 de ore de la ultimul raport Z; fă raportul Z",
        62 to "casa primește date cu un bon deschis; închide-l de la tastatură",
        63 to "tranzacție eșuată pe terminalul de card",
        64 to "capacul imprimantei e deschis",
        65 to "tensiune prea mare pe capul de tipărire",
        66 to "capul de tipărire e prea fierbinte",
        67 to "eroare la cuțit",
        68 to "capul de tipărire e deconectat",
        70 to "au trecut 24 de ore de la prima vânzare; fă raportul Z",
        71 to "al doilea raport Z nu e permis fără vânzări",
        72 to "e nevoie de inițializare hardware (service)",
        73 to "verificarea periodică a expirat; casa e blocată (service)",
        74 to "timp depășit la recepție",
        77 to "memoria fiscală e blocată",
        82 to "casa trebuie activată",
        83 to "casa nu e înregistrată",
        84 to "certificatul casei a expirat",
        85 to "e nevoie de raport Z după inițializarea hardware",
        92 to "parametru greșit în comandă",
        97 to "așteaptă",
        98 to "casa e ocupată",
        99 to "eroare generală a casei",
    )

    /**
     * Codes missing from ERORI, such as 6, give "eroarea 6 a casei".
     */
    fun mesaj(cod: Int): String = ERORI[cod] ?: "eroarea $cod a casei"
}
