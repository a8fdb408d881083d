/*
 * Checks each protocol object's frame builder and reply parser against byte arrays worked out by
 * hand. Each test builds a request frame, parses a reply and reads its error text, then alters a
 * checksum or sequence number and expects the reply to be refused. Refusal takes different forms.
 * Datecs, Daisy and Partner Evo throw their own exception types, Tremol returns
 * Response.Malformed, and Partner Evo returns null for a frame cut short.
 */
package ro.evvarel.pos.fiscal

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import ro.evvarel.pos.fiscal.custom.CustomProtocol
import ro.evvarel.pos.fiscal.daisy.DaisyProtocol
import ro.evvarel.pos.fiscal.datecs.DatecsProtocol
import ro.evvarel.pos.fiscal.partner.PartnerEvoProtocol
import ro.evvarel.pos.fiscal.tremol.TremolProtocol

/** Cadrele și sumele de control, față de octeți calculați de mână după regulile din cod. */
class ProtocoaleTest {
    /**
     * Each Int is truncated to its low byte, so values up to 0xFF such as 0xC0 can be written
     * plainly.
     */
    private fun b(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }
    /**
     * ISO-8859-1 gives one byte per character.
     */
    private fun b(text: String) = text.toByteArray(Charsets.ISO_8859_1)

    @Test fun datecs() {
        // LEN 42+2 = 0x2C; suma 0x021E peste LEN..PST
        assertArrayEquals(b(1, 0x30, 0x30, 0x32, 0x3C, 0x21, 0x30, 0x30, 0x34, 0x35, 0x58, 9, 5, 0x30, 0x32, 0x31, 0x3E, 3),
            DatecsProtocol.cadru(0x21, 69, DatecsProtocol.date("X")))
        // răspuns de refuz la comanda 70: LEN 0x3B, suma 0x0323
        val raspuns = b(1, 0x30, 0x30, 0x33, 0x3B, 0x21, 0x30, 0x30, 0x34, 0x36) + b("-111017\t") +
            b(4, 0, 0, 0, 0, 0, 0, 0, 0, 5, 0x30, 0x33, 0x32, 0x33, 3)
        val r = DatecsProtocol.citeste(raspuns)
        assertEquals(70, r.comanda)
        assertEquals("Nu sunt destui bani în sertar pentru operație.", DatecsProtocol.mesajCunoscut(r.codEroare))
        // The reply is altered in place after the first parse. With its last checksum digit raised
        // by one, citeste must throw.
        raspuns[raspuns.size - 2] = 0x34
        assertThrows(DatecsProtocol.CadruStricat::class.java) { DatecsProtocol.citeste(raspuns) }
    }

    @Test fun tremol() {
        // XOR 0x23^0x21^0x39 = 0x3B → '3' ';'
        assertArrayEquals(b(2, 0x23, 0x21, 0x39, 0x33, 0x3B, 0x0A), TremolProtocol.buildFrame(1, 0x39))
        assertArrayEquals(b(2, 0x24, 0x21, 0x7C, 0x5A, 0x32, 0x33, 0x0A), TremolProtocol.buildFrame(1, 0x7C, TremolProtocol.data("Z")))
        val ack = TremolProtocol.parseResponse(b(6, 0x21, 0x34, 0x30, 0x32, 0x35, 0x0A)) as TremolProtocol.Response.Acknowledged
        assertEquals(1, ack.sequence)
        assertEquals("Există un bon fiscal deschis", ack.status.describe())
        // A lone 0x15 byte parses to the Rejected object, with no sequence or status.
        assertEquals(TremolProtocol.Response.Rejected, TremolProtocol.parseResponse(b(0x15)))
        // This is the acknowledgement above with its last check digit changed, and Tremol reports
        // it as Malformed instead of throwing.
        assert(TremolProtocol.parseResponse(b(6, 0x21, 0x34, 0x30, 0x32, 0x36, 0x0A)) is TremolProtocol.Response.Malformed)
    }

    @Test fun daisy() {
        // L = 36+1; suma 0x25+0x21+0x45+0x58+0x05 = 0xE8
        assertArrayEquals(b(1, 0x25, 0x21, 0x45, 0x58, 5, 0x30, 0x30, 0x3E, 0x38, 3), DaisyProtocol.cadru(0x21, 69, "X"))
        // stare[3] = 19: bon deja deschis; suma 0x98
        val r = DaisyProtocol.citeste(b(1, 0x2B, 0x21, 0x30, 4, 0, 0, 0, 19, 0, 0, 5, 0x30, 0x30, 0x39, 0x38, 3))
        assertEquals("Casa are deja un bon deschis.", DaisyProtocol.mesaj(r.codEroare))
        assertThrows(DaisyProtocol.CadruStricat::class.java) {
            // This is the same reply as above with its last checksum digit one higher.
            DaisyProtocol.citeste(b(1, 0x2B, 0x21, 0x30, 4, 0, 0, 0, 19, 0, 0, 5, 0x30, 0x30, 0x39, 0x39, 3))
        }
    }

    @Test fun custom() {
        // "07"+"0"+"3013": 350 % 100 = 50
        assertArrayEquals(b(2) + b("07030135") + b("0") + b(3), CustomProtocol.cadru(7, "3013"))
        // "0703013ERR54": 688 % 100 = 88
        val r = CustomProtocol.citeste("0703013ERR5488", "3013")
        assertEquals(54, r.eroare)
        assertEquals("", r.date)
        assertEquals("trebuie făcut raportul Z", CustomProtocol.mesaj(54))
        // "0703013" + "1234": 552 % 100 = 52, scoasă din date
        assertEquals("1234", CustomProtocol.citeste("0703013123452", "3013").date)
    }

    @Test fun partnerEvo() {
        // 01 'T' '{' '}' + (1+84+123+125) & 0xFF = 0x4D, apoi C0
        val cadru = PartnerEvoProtocol.impacheteaza(1, 'T', b("{}"))
        assertArrayEquals(b(1, 0x54, 0x7B, 0x7D, 0x4D, 0xC0), cadru)
        // 0xC0 în date se dublează ca DB DC; suma C0+41 = 0x101 → 0x01
        assertArrayEquals(b(0xDB, 0xDC, 0x41, 0x01, 0xC0), PartnerEvoProtocol.impacheteaza(0xC0, 'A', ByteArray(0)))
        assertArrayEquals(b("{}"), PartnerEvoProtocol.despacheteaza(cadru, 1, 'T'))
        // The first five bytes lack the closing 0xC0, so the packet counts as incomplete: null,
        // not an exception.
        assertNull(PartnerEvoProtocol.despacheteaza(cadru.copyOf(5), 1, 'T'))
        // A sequence number other than the expected one is refused as corrupt.
        assertThrows(PartnerEvoProtocol.PachetStricat::class.java) { PartnerEvoProtocol.despacheteaza(cadru, 2, 'T') }
        assertThrows(PartnerEvoProtocol.PachetStricat::class.java) {
            // The checksum here is 0x4E instead of 0x4D.
            PartnerEvoProtocol.despacheteaza(b(1, 0x54, 0x7B, 0x7D, 0x4E, 0xC0), 1, 'T')
        }
        // Minor units become a string with two decimals.
        assertEquals("12.50", PartnerEvoProtocol.suma(1250))
        // After 0xFF the packet number wraps to 1, skipping 0.
        assertEquals(1, PartnerEvoProtocol.urmatorulPachet(0xFF))
    }
}
