/*
 * Static text helpers for sequence printing. They build a header with the version and the current
 * date and time, check loosely typed Boolean values, and make padded and counter strings of fixed
 * width. They also reverse strings codon by codon and split strings into blocks separated by
 * spaces. None of the methods keeps state, so they can be called in any order.
 */
package org.taldavik.modules.seqcore.printing;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.taldavik.modules.taldavik.Core;

// SOME REQUIRED METHODS PUT INTO ONE
public class utilities {
    
    // return Header for Text printing
    public static String Header() {
        
        // Date and time use the default locale's FULL style at the moment of the call, so two
        // calls can give different headers.
        final String Version = "# TaldaVik " + Core.Version;
        
        final Calendar calendar = new GregorianCalendar();
        final DateFormat dateformat = DateFormat.getDateInstance(DateFormat.FULL);
        final DateFormat timeformat = DateFormat.getTimeInstance(DateFormat.FULL);
        final String date = dateformat.format(calendar.getTime());
        final String time = timeformat.format(calendar.getTime());
        
        return Version + "  -  " + date + "   " + time;
    }
    
    public static boolean  isTrue(final Object o) {
        // Null and Boolean.FALSE give false. A value that is not a Boolean fails with
        // ClassCastException.
        if((o != null) && (boolean) ((Boolean) o)) {
            return true;
        } else {
            return false;
        }
    }
    
    public static String EmptyString(final int size) {
        return SingleString(size, ' ');
    }
    
    public static String SingleString(final int size, final char car) {
        // A size of 0 gives an empty string, and a negative size throws
        // NegativeArraySizeException.
        final char[] chars = new char[size];
        int i = 0;
        while( i < size) {
            chars[i++] = car;
        }
        return new String(chars);
    }
    
    public static String formatString(final String str, final int size, final boolean lr) { // lr : pads on the left when true
        // Strings at or beyond size are returned unchanged and never cut. For example, "ab" with
        // size 5 and lr true gives three spaces then "ab".
        final int padding = size - str.length();
        
        if (padding <= 0) {
            return str;
        }
        
        final char[] spaces = new char[padding];
        for (int i = 0; i < padding; i++) {
            spaces[i] = ' ';
        }
        
        final StringBuilder equallyFormatedString = new StringBuilder(size);
        if(lr) {
            equallyFormatedString.append(spaces);
            equallyFormatedString.append(str);
        } else {
            equallyFormatedString.append(str);
            equallyFormatedString.append(spaces);
        }
        
        return equallyFormatedString.toString();
    }
    
    public static String ReverseString(final String string) {
        final StringBuilder sb = new StringBuilder(string);
        return sb.reverse().toString();
    }
    
    // inverts each codon and pads the rest with spaces
    public static String invertStringby3(final String string, final int start) {
        final StringBuilder rs = new StringBuilder(string.length());
        final char[] car = new char[3];
        
        // inverts the middle by 3's
        try {
            
            // Only full triplets after start are copied, each with its first and third characters
            // swapped unless the first is '*'. Characters before start are dropped. For example,
            // "xABCDEFG" with start 1 gives "CBA" and "FED", plus one space for the leftover "G".
            for (int i = 0; i < ((string.length() - start) / 3); i++) {
                string.getChars(start + 3 * i, start + 3 + 3 * i, car, 0);
                
                final char temp;
                if ((temp = car[0]) != '*') {
                    car[0] = car[2];
                    car[2] = temp;
                }
                
                rs.append(car);
            }
        } catch (Exception e) {}
        
        // Each leftover character becomes a space. Any exception in the loop above ends it early
        // but keeps the triplets already appended.
        for (int i = 0; i < ((string.length() - start) % 3); i++) {
            rs.append(' ');
        }
        
        return rs.toString();
    }
    
    public static String getCounter(final int side, final int counter, final boolean Right) throws SeqPrinterInterruptException {
        
        final String c = String.valueOf(counter);
        
        // cause of right alignment, the width is fixed
        if((Right) && (c.length() + 1 > side)) {
            // A right-aligned counter needs its digits plus one trailing space to fit in side. For
            // example, 123 with side 3 needs 4 characters and throws.
            throw new SeqPrinterInterruptException();
        }
        
        if(Right) { // if the Right of the line is aligned
            final StringBuilder output = new StringBuilder(side);
            
            for(int i = 0; i < side; i++) {
                output.append(' ');
            }
            
            output.append(c.toCharArray());
            output.append(' ');
            
            // Keeps the last side characters of the padding, the digits and the trailing space.
            // For example, 42 with side 6 gives three spaces, "42" and one space.
            return output.substring(output.length() - side, output.length());
            
        } else { // if the left is aligned
            
            final int cl = c.length() + 1; // adds the border
            
            // Left alignment never throws. With room, the result is a space, the digits and
            // padding, cut to side: 42 with side 6 gives " 42" plus three spaces. Without room, it
            // is a space and the digits, even if longer than side: 123 with side 2 gives " 123".
            if ( side > cl ) {
                final StringBuilder counterbalance = new StringBuilder(side);
                
                counterbalance.append(' ');
                counterbalance.append(c.toCharArray());
                
                for(int i = 0; i < side; i++) {
                    counterbalance.append(' ');
                }
                
                return counterbalance.substring(0, side);
                
            } else {
                final StringBuilder counterbalance = new StringBuilder(cl);
                counterbalance.append(' ');
                counterbalance.append(c.toCharArray());
                return counterbalance.toString();
            }
        }
    }
    
    // splits the string into blocks of seg characters separated by spaces
    public static String SegmentString(final String str, final int seg) {
        
        // A seg of 0 returns the input before the division below.
        if (seg == 0) {
            return str;
        }
        
        // Example: "ABCDEFGH" with seg 3 gives rep 2 and the result "ABC DEF GH".
        final int rep = str.length() / seg;
        
        final StringBuilder stringSegment = new StringBuilder(str.length() + rep);
        int i = 0;
        for (; i < rep; i++) {
            stringSegment.append(str.subSequence(i * seg, (i + 1) * seg));
            stringSegment.append(' ');
        }
        stringSegment.append(str.substring(i  * seg));
        
        // When the length divides evenly, the loop leaves a trailing space at index length + rep -
        // 1. For example, "ABCDEF" with seg 3 builds "ABC DEF " and removes the space at index 7.
        if ((str.length()) % seg == 0) {
            stringSegment.deleteCharAt(str.length() + rep - 1);
        }
        
        return stringSegment.toString();
    }
    
    public static String SegmentString(final String str, final int seg, final int start, final boolean aaacode) {
        
        if (seg == 0) {
            return str;
        }
        
        final int rep = (str.length() - start) / seg;
        
        final StringBuilder stringSegment = new StringBuilder(str.length() + rep + 1);
        
        int startint = start;
        // A non-zero start puts the head in a block of its own. Without aaacode the head is one
        // character shorter and the blocks begin one position earlier, while rep is still counted
        // from start.
        if (start != 0) {
            if (!aaacode) {
                startint = start - 1;
            }
            stringSegment.append(str.subSequence(0, startint));
            stringSegment.append(' ');
        }
        
        int i = 0;
        for (; i < rep; i++) {
            stringSegment.append(str.subSequence(i * seg + startint, (i + 1) * seg + startint));
            stringSegment.append(' ');
        }
        // No trailing space is removed here. "ABCDEFG" with seg 3 and start 1 gives "A BCD EFG "
        // when aaacode is true, and " ABC DEF G" when it is false.
        stringSegment.append(str.substring(i  * seg + startint));
        
        return stringSegment.toString();
    }
}
