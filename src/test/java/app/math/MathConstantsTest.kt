/*
 * Checks that MathConstants' PI and E equal the JDK's.
 */
package app.math

import org.junit.Assert.assertEquals
import org.junit.Test

class MathConstantsTest {
    @Test
    fun constantsMatchTheJdkExactly() {
        // A delta of 0.0 means any difference fails.
        assertEquals(Math.PI, MathConstants.PI, 0.0)
        assertEquals(Math.E, MathConstants.E, 0.0)
    }
}
