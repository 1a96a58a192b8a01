/*
 * Checks NumberFormat's padding: a positive width right-aligns, a negative width left-aligns, and
 * longer text such as 12345.7 for width 3 stays whole.
 */
package org.taldavik.ibe.taldavik.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NumberFormatTest {

    @Test
    public void padsLeftForPositiveWidthRightForNegativeAndNeverCuts() {
        assertEquals("  3.1", NumberFormat.format(3.14159, 1, 5));
        assertEquals("3.14 ", NumberFormat.format(3.14159, 2, -5));
        assertEquals("12345.7", NumberFormat.format(12345.67, 1, 3));
        assertEquals("   42", NumberFormat.decimalFormat(42, "###", 5));
        assertEquals("0.5  ", NumberFormat.decimalFormat(0.5, "#.###", -5));
    }
}
