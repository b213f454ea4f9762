/*
 * These cases fix VersionHelper.compare's rules. Dot-separated parts compare as numbers, so 1.10
 * beats 1.9 and 01 equals 1. Missing parts count as zero, so 1 equals 1.0.0, and a non-numeric
 * part throws NumberFormatException.
 */
package com.android.touchit.utils

import com.android.touchit.utils.VersionHelper.compare
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class VersionHelperTest {
    @Test
    fun comparesNumericPartsInOrderAndIgnoresTrailingZeroParts() {
        assertEquals(0, compare("1.1", "1.1"))
        assertEquals(-1, compare("1.0", "1.1"))
        assertEquals(1, compare("1.10", "1.9"))
        assertEquals(-1, compare("2", "10"))
        assertEquals(0, compare("01.1", "1.1"))
        // Comparing 1.2 with 1.1.9, the second parts already decide it, since 2 beats 1, before
        // the third part is reached.
        assertEquals(1, compare("1.2", "1.1.9"))
        assertEquals(0, compare("1.0.0", "1"))
        assertEquals(0, compare("1", "1.0.0"))
        assertEquals(1, compare("1.0.1", "1"))
        assertEquals(-1, compare("1", "1.0.1"))
        assertThrows(NumberFormatException::class.java) { compare("1.1", "1.x") }
    }
}
