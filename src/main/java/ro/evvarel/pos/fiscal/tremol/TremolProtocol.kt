package ro.evvarel.pos.fiscal.tremol

import java.nio.charset.Charset

/**
 * Protocolul Tremol.
 *
 * Format (DATA e codificat în windows-1250):
 *
 *   STX  LEN  SEQ  CMD  DATA…  SUM1  SUM2  ETX
 *
 *  • LEN = LEN + SEQ + CMD + DATA, numărați în octeți, + 0x20
 *  • octeții de lungime și secvență sunt numere + 0x20
 *  • suma = nibble-ul mare al XOR-ului, și apoi nibble-ul mic, fiecare + '0'
 *
 * Răspunsuri:
 *  • ACK   (0x06) — SEQ și doi octeți de stare (aparat, comandă)
 *  • STX LEN SEQ CMD DATA… — mesaj cu date
 *  • NACK  (0x15) — comandă respinsă
 *  • RETRY (0x0E) — imprimanta e ocupată
 */
object TremolProtocol {

    const val STX = 0x02.toByte()
    const val ETX = 0x0A.toByte()
    const val ACK = 0x06.toByte()
    const val NACK = 0x15.toByte()
    const val RETRY = 0x0E.toByte()

    /** Comanda de „ping" și răspunsul ei. */
    const val PING = 0x04.toByte()
    const val PING_REPLY = 0x04.toByte()

    /** Comanda de interogare a stării. */
    const val STATUS_QUERY = 0x09.toByte()

    /** Codificarea în care vorbește imprimanta. */
    val CHARSET: Charset = Charset.forName("windows-1250")

    /** Datele utile nu au voie să depășească atât: LEN e trimis pe un singur octet. */
    const val MAX_DATA = 0xDC

    /**
     * Construiește cadrul gata de așternut pe fir.
     * [sequence] e trunchiat pe 7 biți și decalat cu 0x20.
     */
    fun buildFrame(sequence: Int, command: Int, data: ByteArray = ByteArray(0)): ByteArray {
        // The limit keeps LEN within one byte (see the LEN computation below).
        require(data.size <= MAX_DATA) {
            "Câmpul DATA are ${data.size} octeți, maximul e $MAX_DATA."
        }
        // The command byte must be one printable byte, like the offset LEN and SEQ.
        require(command in 0x20..0x7F) {
            "Codul comenzii trebuie să fie între 0x20 și 0x7F, nu 0x%02X".format(command)
        }

        // Only 7 bits are kept, so SEQ + 0x20 is at most 0x9F and fits one byte. A reply's
        // sequence must be compared against the masked value.
        val seq = sequence and 0x7F
        val withoutSum = ByteArray(1 + 1 + 1 + data.size).apply {
            // LEN counts its own byte plus SEQ, CMD and DATA, offset by 0x20. With 5 data bytes it
            // is 3 + 5 + 0x20 = 0x28. At MAX_DATA (0xDC) it reaches 3 + 220 + 32 = 255, the
            // largest value that fits in one byte.
            this[0] = (1 + 1 + 1 + data.size + 0x20).toByte() // LEN + SEQ + CMD + DATA, peste 0x20
            this[1] = (seq + 0x20).toByte()
            this[2] = command.toByte()
            data.copyInto(this, destinationOffset = 3)
        }
        // The sum covers only LEN, SEQ, CMD and DATA, never STX or ETX.
        val sum = checksum(withoutSum)
        return byteArrayOf(STX) + withoutSum + sum + byteArrayOf(ETX)
    }

    /**
     * Suma de control: XOR peste LEN, SEQ, CMD și DATA, despărțit în
     * nibble-ul mare (+ '0') și nibble-ul mic (+ '0').
     */
    fun checksum(bytes: ByteArray): ByteArray {
        var sum = 0
        // Masking with 0xFF keeps each term in 0..255, so the XOR stays in one byte and shr 4
        // gives 0..15.
        for (b in bytes) sum = sum xor (b.toInt() and 0xFF)
        // Each nibble becomes 0x30..0x3F, not a hex digit. An XOR of 0xAB is sent as 0x3A, 0x3B.
        return byteArrayOf(
            ((sum shr 4) + 0x30).toByte(),
            ((sum and 0x0F) + 0x30).toByte(),
        )
    }

    /** DATA din câmpuri cu `;` între ele — separatorul propriu Tremol. */
    fun data(vararg fields: String): ByteArray =
        fields.joinToString(";").toByteArray(CHARSET)

    /** Biții de interes din octeții de stare. */
    data class Stare(
        val bonFiscalDeschis: Boolean,
        val bonNefiscalDeschis: Boolean,
        val fiscalizat: Boolean,
    )

    /**
     * Citește din octeții de stare:
     *   octet 2, bit 1 → bon fiscal deschis
     *   octet 2, bit 0 → bon nefiscal deschis
     *   octet 3, bit 5 → aparat fiscalizat
     * Bitul 7 al fiecărui octet e ignorat (masca 0x7F).
     */
    fun readStatus(data: ByteArray): Stare {
        /** Fals dacă octetul [octet] lipsește. */
        fun bit(octet: Int, bit: Int): Boolean =
            octet < data.size && ((((data[octet].toInt() and 0x7F) shr bit) and 1) == 1)
        return Stare(
            bonFiscalDeschis = bit(2, 1),
            bonNefiscalDeschis = bit(2, 0),
            fiscalizat = bit(3, 5),
        )
    }

    // Biții octeților de stare, ca (octet, bit), cu descrierea lor în română.
    private val STATUS_FLAGS: List<Pair<Pair<Int, Int>, String>> = listOf(
        (0 to 0) to "Memoria fiscală e doar în citire",
        (0 to 1) to "Alimentare întreruptă în timpul unui bon",
        (0 to 2) to "Imprimantă nepregătită sau supraîncălzită",
        (0 to 3) to "Oră greșită",
        (0 to 4) to "Dată greșită",
        (0 to 5) to "Memoria de lucru a fost resetată",
        (0 to 6) to "Defecțiune la ceasul intern",
        (1 to 0) to "Imprimantă nepregătită sau fără hârtie",
        (1 to 1) to "Registrele de raport sunt pline",
        (1 to 2) to "Blocat: 24 de ore fără raport Z",
        (1 to 3) to "Raport zilnic nezerat (există vânzări azi)",
        (1 to 4) to "Raport de articole nezerat",
        (1 to 5) to "Raport de operatori nezerat",
        (1 to 6) to "Copie netipărită",
        (2 to 0) to "Bon nefiscal deschis",
        (2 to 1) to "Bon fiscal deschis",
        (2 to 2) to "Bon standard de numerar",
        (2 to 3) to "TVA inclus în bon",
        (2 to 5) to "Jurnalul electronic aproape plin",
        (2 to 6) to "Jurnalul electronic plin",
        (3 to 0) to "Lipsește modulul memoriei fiscale",
        (3 to 1) to "Eroare a memoriei fiscale",
        (3 to 2) to "Memoria fiscală plină",
        (3 to 3) to "Memoria fiscală aproape plină",
        (3 to 4) to "Sume cu zecimale",
        (3 to 5) to "Aparat fiscalizat",
        (3 to 6) to "Memorie fiscală programată din fabrică",
        (4 to 0) to "Tăiere automată a hârtiei",
        (4 to 1) to "Gestionează afișajul extern",
        (4 to 3) to "Lipsește afișajul extern",
        (4 to 4) to "Deschidere automată a sertarului",
        (4 to 5) to "Sigla clientului se tipărește pe bon",
        (4 to 6) to "Jumper de service pus",
        (5 to 0) to "Lipsește circuitul de securitate",
        (5 to 1) to "Lipsesc certificatele",
        (5 to 4) to "Cardul SD nu răspunde",
        (5 to 5) to "Card SD nepotrivit",
        (6 to 4) to "Hârtia e pe terminate",
        (6 to 6) to "Cartela SIM nu e activată",
    )

    /**
     * Bitul [bit] din octetul de stare [octet]; fals dacă octetul lipsește.
     */
    private fun bitSet(data: ByteArray, octet: Int, bit: Int): Boolean =
        octet < data.size && ((((data[octet].toInt() and 0x7F) shr bit) and 1) == 1)

    /**
     * Descrierea clar-text a tuturor biților de stare setați.
     */
    fun describeStatusBytes(data: ByteArray): List<String> =
        STATUS_FLAGS.mapNotNull { (position, label) ->
            val (octet, bit) = position
            // A flag whose octet is missing from the data counts as unset. Labels come out in list
            // order.
            label.takeIf { bitSet(data, octet, bit) }
        }

    /** Cei doi octeți de stare din ACK: eroare de aparat și eroare de comandă. */
    data class Status(val device: Char, val command: Char) {
        /**
         * The status bytes are ASCII characters, and '0' in both means no error.
         */
        val isOk: Boolean get() = device == '0' && command == '0'

        val isDeviceProblem: Boolean get() = device != '0'

        /** Descrierea clar-text a uneia sau a ambelor probleme, pentru mesajul de eroare. */
        fun describe(): String {
            val parts = listOfNotNull(
                deviceMessage(device),
                commandMessage(command),
            )
            // When both digits are '0', no message is produced, and even an OK status falls back
            // to the "unknown" text.
            return parts.joinToString(" · ").ifBlank {
                "Stare necunoscută ($device$command)."
            }
        }

        /**
         * O sugestie acționabilă pentru situațiile pe care operatorul le poate
         * repara singur. Null în rest.
         */
        fun hint(): String? = when (device) {
            '9' -> "Verifică numărul și parola operatorului în Setări. " +
                "Butonul „Citește operatorii din casă” le aduce chiar din aparat."
            in '4'..'7' -> "A rămas un bon deschis în casă. " +
                "Anulează-l, apoi reia."
            'b' -> "Tipărește raportul Z; aparatul e blocat până atunci."
            else -> null
        }

        /** Mesajul pentru cifra de stare a comenzii; null pentru '0'. */
        private fun commandMessage(code: Char): String? = when (code) {
            '0' -> null
            '1' -> "Comandă inexistentă"
            '2' -> "Comandă nepermisă acum"
            '3' -> "Refuzat: există un raport necomis"
            '4' -> "Eroare de sintaxă în datele comenzii"
            '5' -> "Depășire a registrelor de intrare"
            '6' -> "Registrele de intrare sunt zero"
            '7' -> "Nu există tranzacția de anulat"
            '8' -> "Subtotal insuficient"
            '9' -> "Conflict între grupele de TVA"
            else -> "Eroare de comandă ($code)"
        }

        /** Mesajul pentru cifra de stare a aparatului; null pentru '0'. */
        private fun deviceMessage(code: Char): String? = when (code) {
            '0' -> null
            '1' -> "Hârtie terminată sau imprimantă nepregătită"
            '2' -> "Registrele zilnice sunt pline"
            '3' -> "Data și ora din aparat sunt greșite"
            '4' -> "Există un bon fiscal deschis"
            '5' -> "Rest de plată neîncasat; bon deschis"
            '6' -> "Există un bon nefiscal deschis"
            '7' -> "Plata s-a încheiat, dar bonul e încă deschis"
            '8' -> "Memoria fiscală e doar în citire"
            '9' -> "Parolă de operator greșită sau comandă nepermisă"
            'a' -> "Lipsește afișajul pentru client"
            'b' -> "Blocat: 24 de ore fără raport Z"
            'c' -> "Capul de tipărire e supraîncălzit"
            'd' -> "S-a întrerupt alimentarea"
            'e' -> "Jurnalul electronic e plin"
            'f' -> "Condiții insuficiente pentru comandă"
            else -> "Eroare de aparat ($code)"
        }
    }

    /**
     * Ce a trimis aparatul înapoi.
     */
    sealed interface Response {
        data object Rejected : Response                       // 0x15
        data object Busy : Response                           // 0x0E
        data class Acknowledged(val sequence: Int, val status: Status) : Response
        data class Message(
            val sequence: Int,
            val command: Int,
            val data: String,
            val bytes: ByteArray = ByteArray(0), // pentru comenzi al căror DATA trebuie parsat byte-cu-byte
        ) : Response {
            /**
             * Equality is by identity, so two messages with the same content are never equal.
             */
            override fun equals(other: Any?): Boolean = this === other
            override fun hashCode(): Int = System.identityHashCode(this)
        }
        data class Malformed(val reason: String, val raw: ByteArray) : Response {
            /**
             * Equality is by identity, as in Message.
             */
            override fun equals(other: Any?): Boolean = this === other
            override fun hashCode(): Int = System.identityHashCode(this)
        }
    }

    /** Octeții răspunsului pe care tocmai îi avem. */
    fun parseResponse(frame: ByteArray): Response {
        if (frame.isEmpty()) return Response.Malformed("Răspuns gol", frame)

        val first = frame[0]
        when (first) {
            // NACK and RETRY are decided from the first byte alone. Any bytes after it are not
            // checked.
            NACK -> return Response.Rejected
            RETRY -> return Response.Busy
        }

        // Cadru complet — început … SUM SUM ETX.
        if (frame.size < 4) return Response.Malformed("Răspuns prea scurt", frame)
        if (frame.last() != ETX) return Response.Malformed("Lipsește octetul de final", frame)

        // For ACK the body is SEQ, DEV, CMD with no LEN byte. For STX it is LEN, SEQ, CMD, DATA.
        // That is why the two branches below read SEQ at different indices.
        val body = frame.copyOfRange(1, frame.size - 3) // tot ce e între octetul de start și sumă
        val receivedSum = frame.copyOfRange(frame.size - 3, frame.size - 1)
        if (!receivedSum.contentEquals(checksum(body))) {
            return Response.Malformed("Sumă de control greșită", frame)
        }

        return when (first) {
            ACK -> {
                if (body.size < 3) {
                    Response.Malformed("Confirmare incompletă", frame)
                } else {
                    val seq = body[0].toInt() and 0xFF
                    val device = (body[1].toInt() and 0xFF).toChar()
                    val command = (body[2].toInt() and 0xFF).toChar()
                    Response.Acknowledged(
                        sequence = seq - 0x20,
                        status = Status(device, command),
                    )
                }
            }
            STX -> {
                if (body.size < 3) {
                    Response.Malformed("Mesaj incomplet", frame)
                } else {
                    // Index 0 is LEN, so SEQ and CMD sit one place later than in an ACK body.
                    val seq = body[1].toInt() and 0xFF
                    val command = body[2].toInt() and 0xFF
                    // The text is decoded with the printer's charset. The raw bytes are kept as
                    // well for fields that are not text.
                    val payload = String(body, 3, body.size - 3, CHARSET)
                    Response.Message(
                        sequence = seq - 0x20,
                        command = command,
                        data = payload,
                        bytes = body.copyOfRange(3, body.size),
                    )
                }
            }
            else -> Response.Malformed(
                "Octet de start necunoscut: 0x%02X".format(frame[0].toInt() and 0xFF),
                frame,
            )
        }
    }

    /**
     * Ce rămâne de citit după primul octet (și, pentru STX, după octetul LEN).
     * -1 pentru RETRY/NACK — acolo totul s-a terminat — sau când lipsește LEN.
     */
    fun remainingBytes(first: Byte, lengthByte: Byte?): Int = when (first) {
        // An ACK is always 7 bytes, so 6 more follow the first byte regardless of content.
        ACK -> 6                                    // SEQ, DEV, CMD, SUM, SUM, ETX
        STX -> {
            // Without LEN the remaining size of an STX frame cannot be known.
            if (lengthByte == null) -1
            else (lengthByte.toInt() and 0xFF) - 0x1E   // SEQ, CMD, DATA, SUM, SUM, ETX
        }
        else -> -1
    }
}
