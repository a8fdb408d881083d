/*
 * Checks Parole. cripteaza stores a 24-hex salt and a 64-hex hash joined by $, and equal passwords
 * hash differently. verifica returns false for a wrong or empty password and for malformed stored
 * values.
 */
package ro.evvarel.pos.config

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ParoleTest {
    @Test fun saltedHashVerifiesOnlyTheRightPassword() {
        val h = Parole.cripteaza("1234")
        assertTrue(Regex("[0-9a-f]{24}\\$[0-9a-f]{64}").matches(h))
        assertNotEquals(h, Parole.cripteaza("1234"))
        assertTrue(Parole.verifica("1234", h))
        assertFalse(Parole.verifica("1235", h))
        assertFalse(Parole.verifica("", h))
        assertFalse(Parole.verifica("1234", " "))
        assertFalse(Parole.verifica("1234", h.replace("$", "")))
        assertEquals(false, Parole.verifica("1234", h.dropLast(1)))
    }
}
