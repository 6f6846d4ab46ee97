package it.brasabex.mobipos_order;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.util.Arrays;

import it.brasabex.utilslibrary.Utils;

/** The text and number rules that the printouts, amounts and keypads rest on. */
public class UtilsRulesTest {

    /** Printer rows: words are not split unless longer than a row; line breaks start a new row. */
    @Test
    public void rowsBreakBetweenWords() {
        assertEquals(Arrays.asList("Pizza con", "mozzarella", "", "e basilico"), Utils.splitRowBySizeAndWord("Pizza  con mozzarella\n\ne basilico", 10));
        assertEquals(Arrays.asList("Caffècorre", "tto"), Utils.splitRowBySizeAndWord("Caffècorretto", 10));
    }

    /** Printer command bytes are written as "0x07" or as a run of hex pairs. */
    @Test
    public void hexCommands() {
        assertArrayEquals(new byte[]{0x07}, Utils.hexStringToByteArray("0x07"));
        assertArrayEquals(new byte[]{0x16, 0x55, 0x0D}, Utils.hexStringToByteArray("16550D"));
    }

    /** Amounts show two decimals rounded half up on the decimal value, and subtract exactly. */
    @Test
    public void moneyRounding() {
        assertEquals("2.68", Utils.decimalFormat(2.675));
        assertEquals("1234.50", Utils.decimalFormat(1234.5));
        assertEquals(0.2, Utils.substract(0.3, 0.1), 0);
    }

    /** Typed numbers: blank is 0, a comma is a decimal point, garbage throws unless cleared first. */
    @Test
    public void typedNumbers() {
        assertEquals(0, Utils.zeroIfNullOrEmpty(" "), 0);
        assertEquals(12.5, Utils.zeroIfNullOrEmpty("12,5"), 0);
        assertThrows(NumberFormatException.class, () -> Utils.zeroIfNullOrEmptyToInt("12a"));
        assertEquals(-200, Utils.zeroIfNullOrEmptyToIntWClear("-200 €"));
        assertEquals(0, Utils.zeroIfNullOrEmptyWClear("abc"), 0);
    }
}
