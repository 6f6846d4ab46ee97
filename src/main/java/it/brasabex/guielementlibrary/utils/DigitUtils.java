/*
 * Reads number and currency formatting details for the default locale, each in its own method, and
 * returns a fixed fallback value when the lookup throws. The one other helper shortens a string to
 * a maximum length.
 */
package it.brasabex.guielementlibrary.utils;

import android.os.Build;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Currency;
import java.util.Locale;

public class DigitUtils {
    public static String getDecimalSeparator() {
        try {
            // The cast throws ClassCastException if the locale's NumberFormat is not a
            // DecimalFormat, and the catch then yields ",".
            DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance(Locale.getDefault());
            DecimalFormatSymbols decimalFormatSymbols = df.getDecimalFormatSymbols();
            return String.valueOf(decimalFormatSymbols.getDecimalSeparator());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ",";
    }

    public static String substring(String string, int length) {
        // The test uses the trimmed length, but the cut keeps leading spaces: substring("  abcd",
        // 3) gives "  a", while "ab  " with length 3 is returned whole.
        return (string.trim().length() > length) ? string.substring(0, length) : string;
    }

    public static char getDecimalCharSeparator() {
        try {
            DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance(Locale.getDefault());
            DecimalFormatSymbols decimalFormatSymbols = df.getDecimalFormatSymbols();
            return decimalFormatSymbols.getDecimalSeparator();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ',';
    }

    public static String getRegDecimalSeparetor() {
        try {
            DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance(Locale.getDefault());
            DecimalFormatSymbols decimalFormatSymbols = df.getDecimalFormatSymbols();
            char separator = decimalFormatSymbols.getDecimalSeparator();
            // Prefixing a backslash makes the separator match literally in a regular expression,
            // so "." becomes \. rather than the any-character wildcard.
            return "\\" + separator;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ",";
    }

    public static String currencyName() {
        try {
            // Currency.getInstance throws IllegalArgumentException for a locale without a
            // supported country, and that falls through to the fixed name.
            Currency dec = Currency.getInstance(Locale.getDefault());
            return dec.getDisplayName();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "Euro";
    }

    public static String currencySymbol() {
        try {
            // From API 24 the display-category locale is used, which can differ from the plain
            // default locale.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return Currency.getInstance(Locale.getDefault(Locale.Category.DISPLAY)).getSymbol();
            } else {
                return Currency.getInstance(Locale.getDefault()).getSymbol();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "€";
    }
}
