/*
 * Checks that codDin turns a trimmed three-part version into one number, for example 1.2.03 →
 * 1·10000 + 2·100 + 3 = 10203, and gives null for any other shape.
 */
package ro.evvarel.pos.update

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ActualizariTest {
    @Test fun versionCodesComeFromThreeNumbers() {
        assertEquals(10203L, Actualizari.codDin("1.2.03"))
        assertEquals(20000L, Actualizari.codDin(" 2.0.0 "))
        assertNull(Actualizari.codDin("1.2"))
        assertNull(Actualizari.codDin("1.2.3.4"))
        assertNull(Actualizari.codDin("1.x.3"))
    }
}
