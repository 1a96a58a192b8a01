/*
 * Hard-wraps sequence text at the line width from SequenceSettings by adding newlines.
 * justifyLines rewrites a range already in the document, replacing it with the wrapped copy.
 * justifyString leaves the document untouched and returns the wrapped form of a string about to be
 * inserted at an offset. Both measure from the row start and report a BadLocationException as a
 * warning instead of throwing it.
 */
package org.taldavik.modules.fasta.editor;

import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

import org.taldavik.modules.seqcore.editor.settings.SequenceSettings;
import org.netbeans.editor.BaseDocument;
import org.openide.ErrorManager;

public class Utilities {

    /**
     * Works only when start and start + len lie on one line and that row is at least one width
     * long; otherwise the document is left unchanged.
     */
    public static void justifyLines(JTextComponent target, int start, int len) {
        int men = SequenceSettings.getDefault().getLineWidth();
        BaseDocument doc = (BaseDocument) target.getDocument();
        int end = start + len;
        int offsetStart;
        int offsetEnd;
        int eol;
        char[] chars;
        boolean cancel;
        char cret = '\n';
        try {
            if (org.netbeans.editor.Utilities.getLineOffset(doc, start) != org.netbeans.editor.Utilities.getLineOffset(doc, end)) {
                return;
            }
            offsetStart = org.netbeans.editor.Utilities.getRowStart(doc, start);
            offsetEnd = org.netbeans.editor.Utilities.getRowEnd(doc, start);
            if (offsetEnd - offsetStart < men) {
                return;
            }
            eol = 0;
            int end_line = offsetStart;
            // A prefix of a full width or more before start is kept whole and ended with one
            // newline, and chunks are then cut from start. With width 5, row start 0, start 7 and
            // len 6, the result is a 7-character prefix, a newline, then 5 and 1 characters, so
            // eol is 2.
            if (start - offsetStart >= men) {
                end_line = start;
                eol++;
            }
            // Counts the newlines between chunks, with none after the last. Width 5, row start 0,
            // start 2 and len 10 give boundaries 5 and 10 below end 12, so eol is 2 and the chunks
            // hold 5, 5 and 2 characters.
            while (end_line < end) {
                end_line = end_line + men;
                if (end_line < end) {
                    eol++;
                }
            }

            chars = doc.getChars(offsetStart, end - offsetStart);
            char[] nChars = new char[chars.length + eol];
            int cont_in = 0;

            int cont_out = 0;
            if (start - offsetStart >= men) {
                while (cont_out < start - offsetStart) {
                    nChars[cont_in++] = chars[cont_out++];
                }
                nChars[cont_in++] = cret;
            }
            while (cont_out < (end - offsetStart)) {
                for (int j = 0; j < men && cont_out < (end - offsetStart); j++) {
                    nChars[cont_in++] = chars[cont_out++];
                }
                if (cont_out < (end - offsetStart)) {
                    nChars[cont_in++] = cret;
                }
            }

            cancel = false;
            try {
                // The range is removed first and the wrapped text is inserted at the same offset;
                // if the removal fails, the insert is skipped so the text is not doubled.
                doc.remove(offsetStart, end - offsetStart);
            } catch (BadLocationException exc) {
                org.openide.ErrorManager.getDefault().notify(org.openide.ErrorManager.WARNING, exc);
                cancel = true;
            }
            if (!cancel) {
                String g = new String(nChars);
                assert cont_in == (chars.length + eol);
                doc.insertString(offsetStart, g, null);
            }
        } catch (BadLocationException ex) {
            org.openide.ErrorManager.getDefault().notify(org.openide.ErrorManager.WARNING, ex);
        }
    }

    /**
     * The string must hold no newline, or IllegalArgumentException is thrown. It is returned
     * unchanged when the row up to its end stays under one width, or when start lies more than one
     * width past the row start.
     */
    public static String justifyString(JTextComponent target, int start, String inserted) {
        boolean enter = false;
        if (inserted.indexOf('\n') != -1) {
            enter = true;
        }
        if (enter == true) {
            throw new IllegalArgumentException("Invalid input String");
        }
        int men = SequenceSettings.getDefault().getLineWidth();
        BaseDocument doc = (BaseDocument) target.getDocument();
        int offsetStart;
        int offsetEnd;
        int eol;
        char[] chars;
        char cret = '\n';
        try {
            offsetStart = org.netbeans.editor.Utilities.getRowStart(doc, start);
            offsetEnd = start + inserted.length();
            if (offsetEnd - offsetStart < men) {
                return inserted;
            }
            if (start - offsetStart > men) {
                return inserted;
            }
            eol = 0;
            int end_line = offsetStart;
            while (end_line < offsetEnd) {
                end_line = end_line + men;
                // Only boundaries at the row start plus a multiple of the width that fall inside
                // the inserted span get a newline. Width 5, row start 0, start 3 and "abcdefgh"
                // give boundaries 5 and 10, so the result is "ab", newline, "cdefg", newline, "h".
                if (end_line >= start && end_line < offsetEnd) {
                    eol++;
                }
            }
            chars = new char[inserted.length() + eol];
            int cont = offsetStart;
            int i = start;
            int current = 0;
            while (cont < offsetEnd) {
                cont += men;
                while (i < cont && i < offsetEnd) {
                    chars[current] = inserted.charAt(i++ - start);
                    current++;
                }
                if (i < offsetEnd) {
                    chars[current++] = cret;
                }
            }
            return new String(chars);
        } catch (BadLocationException ex) {
            org.openide.ErrorManager.getDefault().notify(org.openide.ErrorManager.WARNING, ex);
        }
        return inserted;
    }
}
