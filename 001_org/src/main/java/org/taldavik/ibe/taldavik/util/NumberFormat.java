package org.taldavik.ibe.taldavik.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Numbers as text in columns. A positive width pads on the left (right-aligned), a negative width
 * pads on the right; the text is never cut.
 */
public final class NumberFormat {

    private NumberFormat() {
    }

    /**
     * The value with the given number of decimals and a '.' separator.
     */
    public static String format(double value, int decimals, int width) {
        // Locale.US fixes '.' as the separator whatever the default locale. A negative decimal
        // count builds an invalid pattern and throws.
        return pad(String.format(Locale.US, "%." + decimals + "f", value), width);
    }

    /**
     * The value through a DecimalFormat pattern with a '.' separator.
     */
    public static String decimalFormat(double value, String pattern, int width) {
        return pad(new DecimalFormat(pattern, new DecimalFormatSymbols(Locale.US)).format(value), width);
    }

    private static String pad(String s, int width) {
        // Width 0 would build the pattern "%0s", which Formatter rejects, so the text is returned
        // unpadded.
        if (width == 0) {
            return s;
        }
        // The minus of a negative width becomes the left-justify flag: -5 gives "%-5s".
        return String.format("%" + width + "s", s);
    }
}
